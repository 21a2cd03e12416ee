/*
 * Shows a web page in a premium screen whose layout depends on whether the app runs on TV, with a
 * bottom button below it. After the inherited setup, onViewCreated styles the button through
 * setUpBottomButton and then sets its label and visibility. The label is an upgrade label when the
 * user lacks either premium flag, and an update label when a newer version is known and the device
 * is online. The click handler picks its action from the button's current text, so label and
 * action always agree. onLoadData can replace the remote page with HTML bundled as a string
 * resource.
 */
package com.prinorix.ui.tools;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.base.CODESBaseRootActivity;
import com.prinorix.ui.utils.update.UpdateAvailable;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;
import com.prinorix.web.RequestHelper;

import timber.log.Timber;

/**
 * This implementation of WebViewFragment allows for an html based UI with three main differences
 * 1) Fragment layout
 * 2) Bottom button for upgrading to premium or installing an update
 * 3) Custom local HTML handler
 */
public class PremiumWebViewFragment extends WebViewFragment {
    public static PremiumWebViewFragment newInstance(@Nullable String url, @NonNull String title) {
        Bundle args = new Bundle();
        args.putString("param_url", url);
        args.putString("param_title", title);
        PremiumWebViewFragment fragment = new PremiumWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(getLayoutId(), container, false);
    }

    private int getLayoutId() {
        return Common.isTV() ? R.layout.fragment_tv_premium : R.layout.fragment_tools_premium;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View upContainer = view.findViewById(R.id.bottom_button_container);
        CodesButton updateButton = view.findViewById(R.id.btnBottom);
        // The button is configured only when the inflated layout contains both the container and
        // the button; otherwise the page is shown without it.
        if (upContainer != null && updateButton != null) {
            // Styling also sets the upgrade label, and the checks below may overwrite that text,
            // so this call must stay before them.
            setUpBottomButton(view);
            boolean shouldShowButton = false;
            // The upgrade label shows unless the user holds both premium flags; a user who is
            // premium but not radio-premium still gets the button.
            if (!App.getInstance().isPremiumUser() || !App.getInstance().isPremiumRadioUser()) {
                updateButton.setText(R.string.upgrade_to_premium);
                shouldShowButton = true;
            }
            UpdateAvailable updateAvailable = UpdateAvailable.getInstance();
            Timber.d("Update", "Current Version: "+ App.getAppVersionName() + " Update Version: " + updateAvailable.getVersionUpdate() + " Update Available: Is " + (updateAvailable.isInstalled() ? "Installed" : "Not Installed"));
            // Version names are compared as floats, so an update at 2.5 against an installed 2.4
            // switches the label to update, overriding the upgrade text. Offline devices are never
            // offered the update.
            if ((updateAvailable.getVersionUpdate() > Float.valueOf(App.getAppVersionName())) &&  RequestHelper.isOnline()) {
                updateButton.setText(R.string.update);
                shouldShowButton = true;
            }
            if (shouldShowButton) {
                upContainer.setVisibility(View.VISIBLE);
            } else {
                upContainer.setVisibility(View.GONE);
            }
        }
    }

    private void setUpBottomButton(View root) {
        FontManager.Font primaryFont = App.graph().fontManager().getPrimaryFont();
        CodesButton button = root.findViewById(R.id.btnBottom);
        button.setTypeface(primaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(Utils.parseColor(theme.getTextColor()));
        button.getLayoutParams().width = Common.isLandscapeOrientation() ? Utils.convertDpToPixels(350) : ViewGroup.LayoutParams.MATCH_PARENT;
        button.setBackgroundGradient(
                Utils.parseColor(theme.getButtonEnabledUpperGradient()),
                Utils.parseColor(theme.getButtonEnabledLowerGradient()),
                Utils.parseColor(theme.getButtonDisabledUpperGradient()),
                Utils.parseColor(theme.getButtonDisabledLowerGradient()),
                Utils.convertDpToPixels(40));
        ConfigurationManager.setShadowLayer(button);
        button.setOnClickListener(v -> {
            CodesButton btn = (CodesButton) v;
            // The action is chosen by comparing the displayed text with the upgrade string, so any
            // other label, here the update label, leads to an install through the root activity.
            if(btn.getText().equals(getResources().getString(R.string.upgrade_to_premium))){
                RoutingManager.route(getActivity(), new Uri.Builder()
                        .scheme("nav")
                        .authority("upgrade")
                        .build());
            } else {
                // Installing needs a CODESBaseRootActivity host; with no activity or another
                // activity type the click does nothing.
                if (getActivity() != null  && getActivity() instanceof CODESBaseRootActivity) {
                    ((CODESBaseRootActivity) getActivity()).installUpdate();
                }
            }
        });
        button.setText(R.string.upgrade_to_premium);
    }

    @Override
    protected void onLoadData() {
        // The flag is a nullable Boolean, so it is null-checked before unboxing. The bundled HTML
        // is used only when the flag is true and the URL contains "premium"; otherwise the
        // inherited loading runs.
        if (ConfigurationManager.getConstants().getUseLocalPremiumHtml() != null &&
            ConfigurationManager.getConstants().getUseLocalPremiumHtml() &&
            getUrl().contains("premium")) {
            webView.loadData(getString(R.string.premium_html), "text/html", "UTF-8");
            webView.requestFocus();
        } else {
            super.onLoadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On TV the web view regains focus on every resume so that remote key presses reach the
        // page.
        if(Common.isTV()){
            webView.requestFocus();
        }
    }
}
