/*
 * Shows a full-screen forgot-password screen with a title, link text, and one OK button that
 * dismisses it. After the layout is inflated, it finds the views, applies the app's configured
 * fonts, and styles the button from the theme. The button is half the screen width and gets
 * enabled and disabled gradient colors and a shadow. Each time the screen resumes, focus moves to
 * the button.
 */
package com.prinorix.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public class ForgotPasswordDialog extends DialogFragment {

    /**
     * The view fields are set in onViewCreated, which the fragment lifecycle runs before onResume
     * uses okButton.
     */
    private CodesButton okButton;
    private TextView linkText;
    private TextView titleText;

    public static ForgotPasswordDialog newInstance() {
        return new ForgotPasswordDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the full-screen black theme with no title bar instead of a floating dialog window.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dialog_forgot_password, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.okButton = view.findViewById(R.id.btn_ok);
        this.linkText = view.findViewById(R.id.link_text);
        this.titleText = view.findViewById(R.id.title_text);

        Utils.applyFont(this.linkText, App.graph().fontManager().getPrimaryFont());
        Utils.applyFont(this.titleText, App.graph().fontManager().getPrimaryFont());

        // The OK button only closes the dialog and has no other action.
        this.okButton.setOnClickListener(v -> dismiss());

        Theme theme = App.graph().configurationManager().getConfig().getTheme();

        FontManager.Font buttonFont = App.graph().fontManager().getNavTitleFont();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        // Half the screen width in pixels, so a screen 1080 px wide gives a 540 px button.
        okButton.getLayoutParams().width = dm.widthPixels / 2;
        okButton.setTypeface(buttonFont.getTypeFace());
        // The font size is treated as dp, so the text scales with screen density.
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonFont.getSize());
        okButton.setTextColor(Utils.parseColor(theme.getTextColor()));

        // Theme colors are hex strings parsed into color ints; both enabled and disabled gradients
        // are given so the button looks right in either state.
        int enabledButtonGradientUpper = Utils.parseColor(theme.getButtonEnabledUpperGradient());
        int enabledButtonGradientLower = Utils.parseColor(theme.getButtonEnabledLowerGradient());
        int disabledButtonGradientUpper = Utils.parseColor(theme.getButtonDisabledUpperGradient());
        int disabledButtonGradientLower = Utils.parseColor(theme.getButtonDisabledLowerGradient());
        okButton.setBackgroundGradient(
                enabledButtonGradientUpper,
                enabledButtonGradientLower,
                disabledButtonGradientUpper,
                disabledButtonGradientLower,
                Utils.convertDpToPixels(40.0F));
        ConfigurationManager.setShadowLayer(okButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button is made focusable and then focused on every resume, so it can be pressed
        // without moving focus first.
        okButton.setFocusable(true);
        okButton.requestFocus();
    }
}
