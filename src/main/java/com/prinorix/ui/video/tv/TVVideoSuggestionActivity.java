/*
 * Shows the TV end-of-video screen, with a horizontal list of suggested items, a styled next-item
 * frame, a title naming the episode just watched, and three themed buttons. onCreate builds the
 * list and its adapter first, so processSuggestions can hand the suggestions to that adapter
 * before passing them on to the parent. Picking a list item queues a route to it, stops the timer
 * and closes the screen. The buttons go through onClick to play the next episode, go back, or
 * rewind.
 */
package com.prinorix.ui.video.tv;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.VideoSuggestions;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.adapter.FinishVideoItemsAdapter;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.ui.video.AbstractVideoSuggestionActivity;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;

import java.util.Arrays;

public class TVVideoSuggestionActivity extends AbstractVideoSuggestionActivity {
    //************** VIEW ************************************************************************
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created in setUpRecyclerView; item taps come back through its callback to goToSuggest.
     */
    protected FinishVideoItemsAdapter adapter;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_tv_video_suggestion;
    }

//************** CYCLE OF ACTIVITY ***********************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //CONFIGURATION VIEWS
        setUpRecyclerView();

        setUpButton((CodesButton) findViewById(R.id.btnContinueWatching));
        setUpButton((CodesButton) findViewById(R.id.btnReturnToMenu));
        setUpButton((CodesButton) findViewById(R.id.btnWatchAgain));

        RoundRectLayout nextContainer = findViewById(R.id.nextContainer);
        nextContainer.setAspectRatio(ConfigurationManager.getCellAspectRatio(null));

        if(theme.getRoundCorners()){
            nextContainer.setCornerRadius(theme.getContentThumbRadius().intValue());
        }
        // The border is drawn only when it is enabled and both colour and thickness are set, and
        // the configured thickness is doubled.
        if (theme.getContentBorderEnabled() && theme.getContentBorderColor() != null && theme.getContentBorderThickness() != null) {
            nextContainer.setBorder(Utils.parseColor(theme.getContentBorderColor()),
                    theme.getContentBorderThickness().intValue() * 2);
        }

        setUpTextView((TextView)findViewById(R.id.tvUpNext));
        TextView tvTitle = findViewById(R.id.tvTitle);
        setUpTextView(tvTitle);
        // Without a current episode, the title keeps whatever text the layout gives it.
        if (currentEpisode != null) {
            tvTitle.setText(getString(R.string.hope_you_enjoyed) + "\n" + currentEpisode.getName());
        }
    }

    /***************** LOGIC ***********************************************************************/
    private void setUpRecyclerView() {
        recyclerView = findViewById(R.id.rvSuggested);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Spacing between cells comes from the theme's edge margin, converted from dp to pixels.
        recyclerView.addItemDecoration(new DefaultSpaceItemDecoration(Utils.convertDpToPixels(theme.getEdgeMargin().intValue())));
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);

        adapter = new FinishVideoItemsAdapter(object->goToSuggest(object));
        recyclerView.setAdapter(adapter);
        // The list is fixed at one row tall, which is the item height plus padding above and
        // below. An item height of 200 with padding of 10 gives 220.
        recyclerView.getLayoutParams().height =  FinishVideoItemsAdapter.ITEM_HEIGHT +  FinishVideoItemsAdapter.ITEM_PADDING * 2;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnContinueWatching: {
                // The timer is stopped only when there is a next episode to play; otherwise the
                // tap does nothing.
                if (nextEpisode != null) {
                    destroyTimer();
                    playVideo(nextEpisode, true);
                }
                break;
            }

            case R.id.btnReturnToMenu: {
                onBackPressed();
                break;
            }
            case R.id.btnWatchAgain: {
                onClickRewindBtn();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void processSuggestions(VideoSuggestions videoSuggestions){
        CODESContentObject[] items = videoSuggestions.getSuggestedContent();
        // The adapter gets the new items before the parent's handling runs.
        adapter.updateData(Arrays.asList(items));

        super.processSuggestions(videoSuggestions);
    }

    /**
     * Receives the item object straight from the adapter, so no index lookup or bounds check is
     * needed; the route is queued before finish closes the screen.
     */
    final void goToSuggest(CODESContentObject suggestContent){
        RoutingManager.addRoute(suggestContent);
        destroyTimer();
        finish();
    }

    /**
     * Applies the primary font, its size in dp, the theme text colour, the enabled and disabled
     * gradient pairs with a 40 dp value converted to pixels, and a shadow, then sends clicks to
     * onClick.
     */
    private void setUpButton(CodesButton codesButton){
        codesButton.setTypeface(primaryFont.getTypeFace());
        codesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        codesButton.setTextColor(Utils.parseColor(theme.getTextColor()));
        codesButton.setBackgroundGradient(
                Utils.parseColor(theme.getButtonEnabledUpperGradient()),
                Utils.parseColor(theme.getButtonEnabledLowerGradient()),
                Utils.parseColor(theme.getButtonDisabledUpperGradient()),
                Utils.parseColor(theme.getButtonDisabledLowerGradient()),
                Utils.convertDpToPixels(40.0F));
        ConfigurationManager.setShadowLayer(codesButton);
        codesButton.setOnClickListener(this);
    }
}
