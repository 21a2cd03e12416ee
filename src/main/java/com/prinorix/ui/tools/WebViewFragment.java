/*
 * Shows a web page under the BaseToolsFragment toolbar. A factory stores the URL and either a
 * title or a logo in the arguments; onCreate copies those into the inherited title and logo
 * fields, onViewCreated builds the toolbar from them, sets up the WebView and only then calls
 * onLoadData.
 */
package com.prinorix.ui.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinorix.R;
import com.prinorix.ui.base.rows.BaseToolsFragment;

/**
 * Tools screen that shows a web page under the toolbar, titled by a text or a logo. Back presses
 * go back in the page history first.
 */
public class WebViewFragment extends BaseToolsFragment {

    private static final String PARAM_URL = "param_url";
    private static final String PARAM_TITLE = "param_title";
    private static final String PARAM_LOGO = "param_logo";

    /**
     * Null until onViewCreated runs, which onBackPressed checks.
     */
    protected WebView webView;

    public static WebViewFragment newInstance(@Nullable String url, @NonNull String title) {
        Bundle args = new Bundle();
        args.putString(PARAM_URL, url);
        args.putString(PARAM_TITLE, title);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No title is stored here, so onCreate reads a null title for this variant.
     */
    public static WebViewFragment newInstance(@Nullable String url, @DrawableRes int logoResId) {
        Bundle args = new Bundle();
        args.putString(PARAM_URL, url);
        args.putInt(PARAM_LOGO, logoResId);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives 0 from getInt and null from getString, so each factory leaves
            // the other field empty.
            title = getArguments().getString(PARAM_TITLE);
            logoResId = getArguments().getInt(PARAM_LOGO);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs title and logoResId, which onCreate has already set.
        updateToolBar(view);

        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Progress is shown while each page loads and hidden when it finishes.
                showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }
        });
        // Loading comes last so the client above already sees the first page's start and finish.
        onLoadData();
    }

    /**
     * Subclasses can override this and onLoadData to choose what is loaded.
     */
    @Nullable
    protected String getUrl() {
        return getArguments() != null ? getArguments().getString(PARAM_URL) : null;
    }

    protected void onLoadData() {
        // A null URL, which both factories accept, leaves the page blank.
        if (getUrl() != null) {
            webView.loadUrl(getUrl());
            webView.requestFocus();
        }
    }

    public void onBackPressed() {
        // Before the view exists webView is null, and the press pops the fragment directly.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            popBackStackSafely();
        }
    }
}
