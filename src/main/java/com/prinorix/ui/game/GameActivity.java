/*
 * Hosts an HTML game in a GameWebView, scaling and centring it from the game's declared width and
 * height. It then either runs pre-roll ads through ContentManager or starts the game straight
 * away. Without ads, onResume loads the game URL. With ads, adsDidCompletePreRoll sets the
 * orientation and starts the game, and restartOnResume reloads it after a pause. onPause swaps in
 * a placeholder page, and on back press the play time measured from startGameTime is reported when
 * it exceeds fifteen seconds.
 */
package com.prinorix.ui.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.Game;
import com.prinorix.manager.ContentManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.ui.view.custom.GameWebView;
import com.prinorix.utils.Utils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.util.List;

import timber.log.Timber;

public class GameActivity extends Activity implements ContentManager.AdsListener {

    /**
     * Intent extra key under which the Game is passed.
     */
    private static final String PARAM_GAME = "param_game";
    private GameWebView webView;
    /**
     * Millis when the game URL was last loaded; 0 means not running, and sentIncrementGame resets
     * it to 0.
     */
    private long startGameTime;

    private Uri uri;
    /**
     * True only when game.hasAds parses as true.
     */
    private boolean hasAds;
    /**
     * Set in onPause when an ad-enabled game had already started, so that onResume reloads it.
     */
    private boolean restartOnResume;

    private Game game;

    /**
     * Records the game as current content and as recently watched before launching.
     */
    public static void startActivity(@NonNull Context ctx, @NonNull Game game) {
        ContentManager.getInstance().setCurrentContent(game);
        App.graph().localContentManager().addToRecentlyWatched(game);
        Utils.startActivity(ctx, new Intent(ctx, GameActivity.class).putExtra(PARAM_GAME, game));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        game = (Game) getIntent().getSerializableExtra(PARAM_GAME);

        // With no game, the activity leaves through back navigation; sentIncrementGame then does
        // nothing.
        if (game == null) {
            onBackPressed();
        } else {
            // A missing URL falls back to a bundled asset page.
            uri = Uri.parse(game.url == null ? "file:///android_asset/html/nonexistent.html" : game.url);
            hasAds = !TextUtils.isEmpty(game.hasAds) && Boolean.parseBoolean(game.hasAds);

            // The default "1" is treated as landscape, both by the sizing below and by
            // setOrientation.
            if (game.orientation == null) {
                game.orientation = "1";
            }

            setContentView(R.layout.activity_game);

            ImageView btnCancel = (ImageView) findViewById(R.id.btnDone);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            btnCancel.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.exit_button_left)));

            webView = (GameWebView) findViewById(R.id.game_view);
            setUpWebView(webView);

            String gameWidth;
            String gameHeight;

            // Each explicit dimension wins. The defaults are 320x480 for portrait ("0") and
            // 480x320 otherwise.
            if (game.width != null) {
                gameWidth = game.width;
            } else if ("0".equals(game.orientation)) {
                gameWidth = "320";
            } else {
                gameWidth = "480";
            }

            if (game.height != null) {
                gameHeight = game.height;
            } else if ("0".equals(game.orientation)) {
                gameHeight = "480";
            } else {
                gameHeight = "320";
            }


            Timber.d("Width: " + gameWidth);
            Timber.d("Height: " + gameHeight);
            Display display = getWindowManager().getDefaultDisplay();


            //Portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The x size read after the portrait request is taken as the full width, and the x
            // size after the landscape request as the full height.
            Point portraitSize = new Point();
            display.getSize(portraitSize);
            int originalFullWidth = portraitSize.x;

            //Landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Point landscapeSize = new Point();
            display.getSize(landscapeSize);
            int originalFullHeight = landscapeSize.x;

            if (originalFullWidth == originalFullHeight) {
                // Both readings match, so take the height from the display instead
                Point displaySize = new Point();
                display.getSize(displaySize);
                originalFullHeight = displaySize.y;
            }

            Timber.d("Original Full W: " + originalFullWidth + " H: " + originalFullHeight);

            // A width of "0" skips scaling and keeps the layout's own size and margins.
            if (!gameWidth.equals("0")) {
                // 50 dp in pixels, rounded; a density of 3.0 gives 150 px, reserved at the top
                // along with the status bar.
                int top = (int) (50 * Resources.getSystem().getDisplayMetrics().density + 0.5);

                // Portrait games take the shorter side as width; orientation "1" swaps the two.
                float fullWidth = Math.min(originalFullWidth, originalFullHeight);
                float fullHeight = Math.max(originalFullWidth, originalFullHeight);

                if ("1".equals(game.orientation)) {
                    fullWidth = Math.max(originalFullWidth, originalFullHeight);
                    fullHeight = Math.min(originalFullWidth, originalFullHeight);
                }


                // The platform status bar height, or 0 when that resource is not found.
                int divResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = 0;
                if (divResId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(divResId);
                }
                Timber.d("Status H: " + statusBarHeight);

                //trueFullWidth
                float trueFullWidth = fullWidth;
                float trueFullHeight = fullHeight - top - statusBarHeight;
                Timber.d("Usable Width: " + trueFullWidth + " Height: " + trueFullHeight);

                float wRatio = 0;
                float hRatio = 0;

                // A non-positive dimension leaves its ratio at 0, which makes finalRatio 0 through
                // min.
                if (Float.parseFloat(gameWidth) > 0) {
                    wRatio = trueFullWidth / Float.parseFloat(gameWidth);
                }

                if (Float.parseFloat(gameHeight) > 0) {
                    hRatio = trueFullHeight / Float.parseFloat(gameHeight);
                }

                // Fits by the smaller ratio. On a 1080x1920 screen with a 150 px top and a 72 px
                // status bar, the usable height is 1698; for a 320x480 game the ratios are 3.375
                // and 3.5375, so the ratio is 3.375, giving 1080x1620 with a vertical padding of
                // 39.
                float finalRatio = Math.min(wRatio, hRatio);

                float finalWWidth = finalRatio * Float.parseFloat(gameWidth);
                float finalHHeight = finalRatio * Float.parseFloat(gameHeight);

                Timber.d("Final W: " + finalWWidth + " H: " + finalHHeight);
                Timber.d("True W: " + trueFullWidth + " H: " + trueFullHeight);

                int paddingW = (int) (0.5 * (trueFullWidth - finalWWidth));
                int paddingH = (int) (0.5 * (trueFullHeight - finalHHeight));

                Timber.d("Scale: " + finalRatio);
                Timber.d("Padding W: " + paddingW + " H: " + paddingH);

                // Scale as a percentage; 3.375 becomes 337.
                webView.setInitialScale((int) (finalRatio * 100));

                final FrameLayout.LayoutParams gameViewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();

                // Equal margins on opposite sides centre the view in the usable area.
                gameViewLayoutParams.setMargins(paddingW, paddingH, paddingW, paddingH);
                webView.setLayoutParams(gameViewLayoutParams);
            }

            // With ads, the orientation and the start wait for the pre-roll ads, which report back
            // through the AdsListener callbacks.
            if (hasAds && !Common.DISABLE_ADS) {
                ContentManager.getInstance().loadAds(this, false);
            } else {
                setOrientation(uri, game.orientation);
            }
        }
    }

    /**
     * Enables JavaScript, file access, DOM storage, database and app cache, with the cache under
     * the app's own "gameWebView/cache" directory.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(WebView webView) {
        Timber.d("setUpWebView");

        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setFocusable(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setHorizontalScrollbarOverlay(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setVerticalScrollbarOverlay(false);
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(StorageUtils.getOwnCacheDirectory(webView.getContext().getApplicationContext(), "gameWebView/cache").getAbsolutePath());
        }
    }

    /**
     * A last URL path segment made only of digits wins; for example ".../0" gives portrait.
     * Otherwise the game's orientation is used. Values other than 0 and 1 leave the orientation
     * unchanged.
     */
    private void setOrientation(Uri uri, String orientation) {
        Timber.d("setOrientation: " + orientation + " " + uri);
        int reqOrientation = -1;
        String path = uri.getLastPathSegment();

        if (path != null && TextUtils.isDigitsOnly(path)) {
            reqOrientation = Integer.parseInt(path);
        } else if (TextUtils.isDigitsOnly(orientation)) {
            reqOrientation = Integer.parseInt(orientation);
        } else {
            Timber.w("Wrong requested orientation " + orientation);
        }

        switch (reqOrientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    private void startGame() {
        Timber.d("startGame");

        // Loading the URL starts play, and the timer and the broadcast follow only when the view
        // still exists.
        if (webView != null) {
            webView.loadUrl(uri.toString());
            startGameTime = System.currentTimeMillis();
            sendBroadcast(new Intent("com.prinorix.radio.RadioSettings.INTERRUPTED"));
        }
    }

    /**
     * Whole seconds elapsed; 20500 ms reports 20, and 15 or less is not reported. The reset keeps
     * a second call from counting again.
     */
    private void sentIncrementGame() {
        if (game != null) {
            long endGameTime = System.currentTimeMillis();

            int totalGamesSecond = 0;
            if (startGameTime > 0) {
                totalGamesSecond = (int) ((endGameTime) - startGameTime) / 1000;
            }

            if (totalGamesSecond > 15) {
                App.graph().apiClient().incrementGameViews(game, totalGamesSecond);
            }
            startGameTime = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first, then the play time is reported.
        super.onBackPressed();
        sentIncrementGame();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With ads, the game is first started from adsDidCompletePreRoll, and here only after a pause.
        if (!hasAds || Common.DISABLE_ADS || restartOnResume) {
            startGame();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Worked out before the page swap below, while startGameTime still shows whether the game
        // had started.
        restartOnResume = hasAds && !Common.DISABLE_ADS && startGameTime > 0;
        if (webView != null) {
            // Swapping the page stops the game while paused. onResume reloads it from the start
            // and resets the timer once the game has started.
            webView.loadUrl("file:///android_asset/html/nonexistent.html");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // A blank page replaces the game before the reference is dropped.
            webView.loadUrl("about:blank");
        }
        webView = null;

        ContentManager.getInstance().setAdsListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result on to ContentManager, including the one from the AdsActivity request
        // started below.
        ContentManager.getInstance().adsOnAdsResult(requestCode, resultCode, data);
    }


    //region --- AdsListener interface ---

    @Override
    public void adsDidCompletePreRoll() {
        // Guards against the callback arriving when no game was set up.
        if (uri != null && game != null) {
            setOrientation(uri, game.orientation);

            if (hasAds && !Common.DISABLE_ADS) {
                startGame();
            }
        }
    }
    //endregion

    //region --- AdsListener interface ---

    @Override
    public void adsWillShowPreRollAds(Boolean willShow, List<AdZone> data) {
        // The request code given here returns in onActivityResult.
        AdsActivity.startWith(GameActivity.this, 0x65, game, data, getIntent().getStringExtra("category"));
    }

    @Override
    public void adsWillShowMidRollAds(List<AdZone> midRoll) {

    }

    @Override
    public void adsWillShowPostRollAds(List<AdZone> postRoll) {
    }

    @Override
    public void adsDidClickAd(Intent data) {
        // Hands the click URL back to the caller with result code 1 and closes, leaving routing to
        // the caller.
        String uri = data.getStringExtra("click_url");

        Intent intent = new Intent();
        intent.putExtra("click_url", uri);
        setResult(1, intent);
        finish();
    }

    @Override
    public void adsDidCompleteAdShowing() {
        ContentManager.getInstance().adsCheckAds(0);
    }

    @Override
    public void adsDidCancelAdShowing() {
        // Cancelling an ad leaves the game as back does; no time is reported if the game never
        // started.
        onBackPressed();
    }

    @Override
    public void adsAllAdsCompleted() {}

    //endregion


}
