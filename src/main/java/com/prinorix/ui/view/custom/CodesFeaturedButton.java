/*
 * Frame that stacks a title text, a rounded container holding an image, and a small indicator
 * image; all of them start hidden and become visible only when setTitle, setIcon or setIndicator
 * gives them content. Icons come either from a URL, loaded through the app's image manager with a
 * placeholder, or from a drawable named in resources. Clicks are routed to the text and image
 * children rather than to the frame. setStyling passes corner radius and border settings to the
 * image container.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Indicator;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public class CodesFeaturedButton extends FrameLayout  {

    private ImageView imageView;
    private ImageView indicatorView;
    private TextView textView;
    private RoundRectLayout imageLayout;

    /**
     * Last styling values given to setStyling; the image container is what draws them.
     */
    private int cornerRadius = 0;
    @ColorInt
    private int borderColor = Color.BLACK;
    private float borderWidth = 0;

    public CodesFeaturedButton(@NonNull Context context) {
        super(context);
        init();
    }

    public CodesFeaturedButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodesFeaturedButton(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CodesFeaturedButton(@NonNull Context context, @Nullable AttributeSet attrs,
                               @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * One params object, filling the frame and centered, is shared by the text, the container and
     * the image inside it. Children added later draw above earlier ones, so the indicator sits on
     * top. Clipping is switched off so an indicator placed with negative margins can extend past
     * the frame's edges.
     */
    private void init(){
        textView = new TextView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        textView.setVisibility(GONE);
        addView(textView,params);

        imageLayout = new RoundRectLayout(getContext());
        imageView = new ImageView(getContext());
        imageView.setVisibility(GONE);
        imageLayout.addView(imageView, params);
        addView(imageLayout, params);

        indicatorView = new ImageView(getContext());
        indicatorView.setVisibility(GONE);
        indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(indicatorView);

        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setTitle(String title, FontManager.Font font) {
        textView.setText(title);
        textView.setTypeface(font.getTypeFace());
        textView.setTextColor(font.getColor());
        textView.setTextSize(font.getSize());
        textView.setVisibility(VISIBLE);
    }

    /**
     * Each configured value is a fraction of imageSize; with imageSize 100, an x of 0.8 gives 80
     * px. A missing width or height defaults to 0.4 of imageSize, 40 px here. A missing x or y is
     * -0.2, which the int cast below truncates to 0.
     */
    public void setIndicator(Indicator indicatorConfig,int imageSize,int sidePadding) {
        float x;
        if (indicatorConfig.getX() != null) {
            x = (float) (indicatorConfig.getX() * imageSize);
        } else {
            x = (float) -0.2 ;
        }

        float y;
        if (indicatorConfig.getY() != null) {
            y = (float) (indicatorConfig.getY() * imageSize);
        } else {
            y = (float) -0.2;
        }

        float width;
        if (indicatorConfig.getWidth() != null) {
            width = (float) (indicatorConfig.getWidth() * imageSize);
        } else {
            width = (float) (0.4 * imageSize);
        }

        float height;
        if (indicatorConfig.getHeight() != null) {
            height = (float) (indicatorConfig.getHeight() * imageSize);
        } else {
            height = (float) (0.4 * imageSize);
        }

        LayoutParams params = new LayoutParams((int) width, (int) height);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Gravity is vertical center, so the top margin shifts from there: sidePadding moves the
        // indicator right and up by the same amount.
        params.setMargins((int) x+ sidePadding,(int) y - sidePadding,0,0);
        indicatorView.setLayoutParams(params);
        setIcon(indicatorView, indicatorConfig.getIcon());

    }

    public void setIcon(String icon) {
        setIcon(imageView, icon);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // super is not called, so the frame itself gets no listener, and the indicator is given
        // null.
        textView.setOnClickListener(l);
        imageView.setOnClickListener(l);
        indicatorView.setOnClickListener(null);
    }

    /**
     * A null reference leaves the view untouched, so it stays hidden if it never had an icon. The
     * URL check is case-sensitive; any other reference is looked up as a drawable name and wrapped
     * for a pressed effect.
     */
    private void setIcon(ImageView imageView, String iconRef){
        if(iconRef != null) {
            if(iconRef.startsWith("http://") || iconRef.startsWith("https://")) {
                App.graph().imageManager().displayImageWithPlaceholder(iconRef, imageView, R.drawable.profile_placeholder);
            }else {
                imageView.setImageDrawable(new PressedEffectStateListDrawable(Utils.getDrawableByName(getContext(), iconRef)));
            }
            imageView.setVisibility(VISIBLE);
        }
    }

    /**
     * A null argument leaves that setting unchanged, except that a color given without a width
     * resets the width to 0; a width given without a color is ignored. The width is truncated to
     * whole pixels when it is passed on.
     */
    public void setStyling(Integer cornerRadius, String borderHex, Float borderWidth) {
        if(cornerRadius != null){
            this.cornerRadius = cornerRadius;
            imageLayout.setCornerRadius(cornerRadius);
        }

        if(borderHex != null){
            this.borderColor = Utils.parseColor(borderHex);
            if(borderWidth != null){
                this.borderWidth = borderWidth;
            }else{
                this.borderWidth = 0;
            }
            imageLayout.setBorder(this.borderColor, (int)this.borderWidth);
        }

    }
}
