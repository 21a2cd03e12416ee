/*
 * Shows the end-of-video screen in landscape, with four thumbnail slots sized from the screen
 * width, a styled next-item frame, and rewind and exit buttons. When suggestions arrive,
 * processSuggestions loads one thumbnail per slot, keeps the list for later taps, and only then
 * arms the play button. onClick maps a tap on a slot to its index and calls goToSuggest, which
 * queues a route to that item, stops the timer and closes the screen.
 */
package com.prinorix.ui.video;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.VideoSuggestions;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class VideoSuggestionActivity extends AbstractVideoSuggestionActivity {
    /**
     * The four slot views in on-screen order; index i here matches index i of the suggestion list.
     */
    private ImageView[] suggestedView;
    /**
     * Stays null until processSuggestions runs, so goToSuggest ignores slot taps that come before
     * then.
     */
    private List<CODESContentObject> newSuggest = null;
    private ImageView playImageView;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_video_suggestion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        initSuggestedViews();
        playImageView = findViewById(R.id.imagePlay);

        RoundRectLayout nextContainer = findViewById(R.id.nextImViewContainer);
        nextContainer.setAspectRatio(ConfigurationManager.getCellAspectRatio(null));

        if(theme.getRoundCorners()){
            nextContainer.setCornerRadius(theme.getContentThumbRadius().intValue());
        }
        if (theme.getContentBorderEnabled() && theme.getContentBorderColor() != null && theme.getContentBorderThickness() != null) {
            // The border is drawn only when it is enabled and both colour and thickness are set,
            // and the configured thickness is doubled.
            nextContainer.setBorder(Utils.parseColor(theme.getContentBorderColor()),
                    theme.getContentBorderThickness().intValue() * 2);
        }

        setUpTextView(findViewById(R.id.tvTitle));

        ImageView rewindImageView = findViewById(R.id.btnRewind);
        rewindImageView.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.rewind_button)));
        rewindImageView.setOnClickListener(v->onClickRewindBtn());

        ImageView backImageView = findViewById(R.id.btnHome);
        backImageView.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.exit_button_left)));
        backImageView.setOnClickListener(v -> onBackPressed());
    }

    private void initSuggestedViews() {
        // Each slot takes a quarter of the full display width and a 16:9 height, with the division
        // by 16 done first in integer math. A 1366-pixel screen gives 341 wide, then 341/16=21 and
        // 21*9=189 high rather than 191.
        int imWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
        int imHeight = imWidth / 16 * 9;

        ImageView suggested1ImageView, suggested2ImageView, suggested3ImageView, suggested4ImageView;
        suggested1ImageView = findViewById(R.id.imSuggest1);
        suggested2ImageView = findViewById(R.id.imSuggest2);
        suggested3ImageView = findViewById(R.id.imSuggest3);
        suggested4ImageView = findViewById(R.id.imSuggest4);

        suggestedView = new ImageView[4];
        suggestedView[0] = suggested1ImageView;
        suggestedView[1] = suggested2ImageView;
        suggestedView[2] = suggested3ImageView;
        suggestedView[3] = suggested4ImageView;

        initSuggestedView(suggested1ImageView, imWidth, imHeight);
        initSuggestedView(suggested2ImageView, imWidth, imHeight);
        initSuggestedView(suggested3ImageView, imWidth, imHeight);
        initSuggestedView(suggested4ImageView, imWidth, imHeight);
    }

    private void initSuggestedView(View view, int width, int height) {
        // Edits the view's current layout params directly, which takes effect because this runs
        // during onCreate, before the views are laid out.
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        // Clicks from all four slots come back to this activity's onClick, which tells them apart
        // by view id.
        view.setOnClickListener(this);
    }

    @Override
    protected void processSuggestions(VideoSuggestions videoSuggestions){
        CODESContentObject[] items  = videoSuggestions.getSuggestedContent();
        final ImageManager imageManager = App.graph().imageManager();
        // Item i is drawn into slot i, so the slot that gets tapped lines up with the index
        // goToSuggest reads.
        for (int i = 0; i < items.length; i++) {
            Timber.d("suggested image: %s", items[i].getThumbnailUrl());

            String url = items[i].getThumbnailUrl();
            // A non-empty widescreen thumbnail URL takes precedence over the regular one.
            if (!TextUtils.isEmpty(items[i].getWidescreenThumbnailUrl())) {
                url  = items[i].getWidescreenThumbnailUrl();
            }

            imageManager.displayImage(url, suggestedView[i], 6);
        }

        // Stored before the parent's handling so that slot taps can resolve items once suggestions
        // have arrived.
        newSuggest = Arrays.asList(items);
        super.processSuggestions(videoSuggestions);

        //set listeners for play controls
        playImageView.setOnClickListener(v->{
            destroyTimer();
            if (nextEpisode != null) {
                playVideo(nextEpisode, true);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imSuggest1: {
                goToSuggest(0);
                break;
            }
            case R.id.imSuggest2: {
                goToSuggest(1);
                break;
            }
            case R.id.imSuggest3: {
                goToSuggest(2);
                break;
            }
            case R.id.imSuggest4: {
                goToSuggest(3);
                break;
            }
            default:
                break;
        }
    }

    private void goToSuggest(int numberSuggest) {
        if (newSuggest != null) {
            // An index past the end of the list skips the route but still stops the timer and
            // closes the screen, as when slot 4 is tapped with three suggestions.
            if (numberSuggest < newSuggest.size()) {
                CODESContentObject object = newSuggest.get(numberSuggest);
                RoutingManager.addRoute(object);
            }

            destroyTimer();
            finish();
        }
    }
}
