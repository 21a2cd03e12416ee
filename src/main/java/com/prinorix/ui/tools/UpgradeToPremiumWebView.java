package com.prinorix.ui.tools;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.base.CODESIRootActivity;
import com.prinorix.utils.DialogUtils;

/**
 * This implementation of WebViewFragment intercepts the upgrade to premium checkout redirects
 * 1) Set the premium flag on the app
 * 2) Refresh the menu and section toolbar
 * 3) Reload the configuration
 * 4) Return to nav/section/0
 */
public class UpgradeToPremiumWebView extends WebViewFragment {
    public static UpgradeToPremiumWebView newInstance(@Nullable String url, @NonNull String title) {
        Bundle args = new Bundle();
        args.putString("param_url", url);
        args.putString("param_title", title);
        UpgradeToPremiumWebView fragment = new UpgradeToPremiumWebView();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL without the configured checkout domain ends the flow at once, so a link
                // to an outside page closes the screen instead of opening it.
                if (!url.contains(ConfigurationManager.getConstants().getCheckoutDomain())) {
                    exit();
                } else {
                    // Checkout URLs are loaded explicitly before the checks. Ordinary checkout
                    // steps then return true so the WebView takes no further action on them
                    // itself, while the ending branches fall through to false.
                    view.loadUrl(url);
                    if (url.contains("thank-you")) {
                        DialogUtils.showAlert(getActivity(), R.string.successfully_upgraded);
                        App.getInstance().setPremiumUser(true);
                        App.getInstance().refreshApp();
                        // The menu and toolbar refresh needs a CODESIRootActivity host; otherwise
                        // these steps are skipped, but the configuration still reloads.
                        if (getActivity() != null && getActivity() instanceof CODESIRootActivity) {
                            ((CODESIRootActivity) getActivity()).refreshMenu();
                            ((CODESIRootActivity) getActivity()).updateSectionToolbar();
                        }
                        updateConfiguration();
                        exit();
                    } else if (url.contains("close-view")) {
                        exit();
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * A logged-in user without a usable token, either null or empty, is logged out and a Forced
     * Logout event is sent. The configuration then reloads in either case.
     */
    private void updateConfiguration() {
        if (App.getInstance().isLoggedIn()) {
            String tokenString = App.getInstance().getToken();
            if (tokenString == null || tokenString.equals("")) {
                App.getInstance().logout();
                AnalyticsManager.logEvent("Forced Logout");
            }
        }
        App.graph().configurationManager().loadInitialConfiguration();
    }

    private void exit() {
        cancelWebView();
        RoutingManager.route(getActivity(), new Uri.Builder()
                .scheme("nav")
                .authority("section")
                .appendEncodedPath("0")
                .build());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Blanking the page on detach stops checkout content from loading further once the
        // fragment leaves its activity.
        cancelWebView();
    }

    private void cancelWebView() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        hideProgress();
    }
}
