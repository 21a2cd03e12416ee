/*
 * Opens a book in the book engine, optionally shows pre-roll ads first, and reports how long the
 * book was open. The static starter records the book as current and recently watched, then passes
 * its assets and the user's audio settings as extras. When ads apply, the activity registers as
 * the ads listener. It loads the book only after all ads are done, or right away otherwise. The
 * time from loadBook to closeBook is measured and sent as a view count when it exceeds 15 seconds.
 */
package com.prinorix.ui.books;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.bookengine.BookEngineActivity;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.Book;
import com.prinorix.manager.ContentManager;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.List;

public class BookActivity extends BookEngineActivity implements ContentManager.AdsListener {

    public static final String PARAM_ADS_URL = "param_ads_url";
    public static final String PARAM_HAS_ADS = "param_has_ads";
    public static final String PARAM_BOOK = "param_book";

    private boolean hasAds;
    private Book book;
    private long startGameTime;

    /**
     * The book is set as current content and added to recently watched before the activity starts,
     * even if it never loads.
     */
    public static void startActivity(Context context, Book book, String adsUrl) {
        ContentManager.getInstance().setCurrentContent(book);
        App.graph().localContentManager().addToRecentlyWatched(book);
        Intent intent = new Intent(context, BookActivity.class);

        intent.putExtra(PARAM_BOOK, book);
        intent.putExtra(PARAM_HAS_ADS, book.hasAds);
        intent.putExtra(PARAM_ADS_URL, adsUrl);
        intent.putExtra("param_id", book.getId());
        intent.putExtra("param_assets_path", book.url);
        intent.putExtra("param_assets_version", book.version);
        intent.putExtra("param_book_name", book.getName());
        intent.putExtra("param_splash_path", book.splashURL);
        // The narration flag is the inverse of the stored "disabled" setting.
        intent.putExtra("param_narration_enabled", !SharedPreffUtils.isDisabledNarration());
        // Volumes stored as 0 to 100 are scaled to 0.0 to 1.0, so a stored 75 becomes 0.75F.
        intent.putExtra("param_global_effects_volume", SharedPreffUtils.getEffectVolume() / 100.0F);
        intent.putExtra("param_background_music_volume", SharedPreffUtils.getMusicVolume() / 100.0F);
        Utils.startActivity(context, intent);
    }

    @Override
    public void loadBook() {
        super.loadBook();
        // Timing starts only once the book actually loads, so time spent on ads is not counted.
        startGameTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String hasAdsValue = intent.getStringExtra(PARAM_HAS_ADS);
        // A missing or empty extra means no ads; otherwise the string must parse as "true".
        hasAds = !TextUtils.isEmpty(hasAdsValue) && Boolean.parseBoolean(hasAdsValue);
        book = (Book) intent.getSerializableExtra(PARAM_BOOK);

        // When ads load, the book is loaded later from adsAllAdsCompleted instead of here.
        if (hasAds && !Common.DISABLE_ADS)
            ContentManager.getInstance().loadAds(this, false);
        else
            loadBook();
    }

    private void sentIncrementGame() {
        long endGameTime = System.currentTimeMillis();

        // If loadBook never ran, startGameTime is 0 and the duration stays 0, so nothing is
        // reported.
        int duration = 0;
        if (startGameTime > 0)
            duration = (int) (endGameTime - startGameTime) / 1000;

        if (duration > 15) {
            App.graph().apiClient().incrementBookViews(book, duration);
        }
        // Resetting the start time stops a second close from reporting the same session again.
        startGameTime = 0;
    }

    @Override
    public void closeBook() {
        super.closeBook();
        sentIncrementGame();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so ad callbacks no longer reach this destroyed activity.
        ContentManager.getInstance().setAdsListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ad activity results, including request code 101 from the pre-roll, are forwarded to
        // ContentManager, which drives the next callbacks.
        ContentManager.getInstance().adsOnAdsResult(requestCode, resultCode, data);
    }

    @Override
    public void adsDidCompletePreRoll() {
        // Do nothing
    }

    @Override
    public void adsWillShowPreRollAds(Boolean isPreventPlayback, List<AdZone> zones) {
        AdsActivity.startWith(this, 101, book, zones);
    }

    @Override
    public void adsWillShowMidRollAds(List<AdZone> list) {
        // Do nothing
    }

    @Override
    public void adsWillShowPostRollAds(List<AdZone> list) {
        // Do nothing
    }

    @Override
    public void adsDidClickAd(Intent clickData) {
        String clickUrl = clickData.getStringExtra("click_url");
        Intent data = new Intent();
        data.putExtra("click_url", clickUrl);
        // Returns the clicked ad URL to the caller with result code 1 and closes the book.
        setResult(1, data);
        finish();
    }

    @Override
    public void adsDidCompleteAdShowing() {
        ContentManager.getInstance().adsCheckAds(0);
    }

    @Override
    public void adsDidCancelAdShowing() {
        onBackPressed();
    }

    @Override
    public void adsAllAdsCompleted() {
        // The book loads only after every ad has finished.
        loadBook();
    }
}
