/*
 * Shows one featured item as a 16:9 slide, using its widescreen thumbnail when it has one, styled
 * from the app theme. A click on the slide goes to the parent fragment when that parent is a click
 * listener. The slide also has a delete button that deletes a book. The item arrives serialized in
 * the arguments under PARAM_OBJECT, and onCreate reads it back before onCreateView builds the
 * view.
 */
package com.prinorix.ui.view.featured;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.bookengine.BookManager;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public class SlideFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key shared with SlideTabletFragment.newInstance.
     */
    static final String PARAM_OBJECT = "param_object";

    protected ImageView mDeleteButton;

    /**
     * Stays null when no arguments were set, in which case no image or click listener is bound.
     */
    protected CODESContentObject obj = null;
    protected Theme theme;

    /**
     * Set only while attached and only when the parent fragment implements OnClickListener;
     * otherwise null.
     */
    protected View.OnClickListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme may be null, and every styling method checks for that before reading it.
        theme = App.graph().configurationManager().getConfig().getTheme();

        if (getArguments() != null) {
            obj = (CODESContentObject) getArguments().getSerializable(PARAM_OBJECT);
        }
    }

    public static SlideFragment newInstance(CODESContentObject object) {
        SlideFragment slideFragment = new SlideFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, object);
        slideFragment.setArguments(args);

        return slideFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() != null && getParentFragment() instanceof View.OnClickListener) {
            listener = (View.OnClickListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the detached parent.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide, container, false);
        // Runs before the image and overlay are set up, so the theme is already loaded by
        // onCreate.
        setUpMainLayout(view);

        final ImageView imageView = (ImageView) view.findViewById(R.id.src);
        mDeleteButton = (ImageView) view.findViewById(R.id.btn_delete);
        mDeleteButton.setOnClickListener(this);

        if (obj != null) {
            String imageUrl = obj.getThumbnailUrl();
            // The widescreen thumbnail takes precedence whenever it is non-empty; otherwise the
            // regular thumbnail is used.
            if (!TextUtils.isEmpty(obj.getWidescreenThumbnailUrl())) {
                imageUrl = obj.getWidescreenThumbnailUrl();
            }

            App.graph().imageManager()
                    .displayImageWithPlaceholder(imageUrl, imageView, R.drawable.featured_placeholder);

            // If no parent listener was found in onAttach, this passes null and the slide gets no
            // click handling.
            view.setOnClickListener(listener);
        }

        TextView tvOverlay = (TextView) view.findViewById(R.id.sliderOverlay);
        initOverlay(tvOverlay);

        return view;
    }

    /**
     * Based on the theme's title overlay settings 'on/off' and 'color', and the app's primary font, sets up
     * title overlay's colors, font etc.
     * @param tvOverlay The {@link TextView} for title overlay.
     */
    private void initOverlay(TextView tvOverlay) {
        final FontManager.Font primaryFont = App.graph().fontManager().getPrimaryFont();

        // The overlay is hidden when there is no theme or when the theme turns title overlays off.
        if (theme == null || !theme.getSliderTitleOverlayEnabled()) {
            tvOverlay.setVisibility(View.GONE);
        } else {
            tvOverlay.setTypeface(primaryFont.getTypeFace());
            tvOverlay.setTextSize(primaryFont.getSize());

            // Text and background colors stay at their layout defaults when the theme leaves them
            // null.
            if (theme.getTextColor() != null) {
                tvOverlay.setTextColor(Utils.parseColor(theme.getTextColor()));
            }

            if (theme.getSliderTitleOverlayColor() != null) {
                tvOverlay.setBackgroundColor(Utils.parseColor(theme.getSliderTitleOverlayColor()));
            }

            tvOverlay.setText(obj.getName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (obj != null) {
        }
    }

    /**
     * Fixes the card at 16:9 and adds a shadow only when color, opacity and radius are all
     * present; the shadow color combines the theme color with the opacity as alpha.
     */
    protected void setUpMainLayout(View rootView) {
        if (theme != null) {
            RoundRectLayout mainLayout = (RoundRectLayout) rootView.findViewById(R.id.aspect_layout);
            mainLayout.setAspectRatio(16f / 9f);

            if (theme != null
                    && theme.getShadowColor() != null
                    && theme.getShadowOpacity() != null
                    && theme.getShadowRadius() != null) {
                mainLayout.setShadow(
                        Utils.parseColorWithAlpha(
                                theme.getShadowColor(),
                                theme.getShadowOpacity().floatValue()
                        ),
                        0,
                        0,
                        0,
                        theme.getShadowRadius().intValue()
                );
            }
        }
    }

    /**
     * Returns true only for a BOOK whose id BookManager reports as downloaded; every other type
     * returns false.
     */
    protected boolean needDeleteButton(CODESObject object) {
        boolean isDownloadedBook = false;

        switch (object.getType()) {
            case BOOK:
                isDownloadedBook = BookManager.getInstance().isBookDownloaded(object.getId());
                break;
        }

        return isDownloadedBook;
    }

    @Override
    public void onClick(View v) {
        // Only BOOK items are deleted and logged, but the button is hidden for every type.
        switch (obj.getType()) {
            case BOOK:
                AnalyticsManager.logEvent("Delete Book");
                BookManager.getInstance().deleteBook(obj.getId());
                break;
        }

        mDeleteButton.setVisibility(View.GONE);
    }
}
