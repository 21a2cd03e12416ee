/*
 * Plays a list of ad zones one after another in an AdFragment. The launching screen gets
 * RESULT_CANCEL, RESULT_CLICK (with CLICK_URL) or RESULT_COMPLETE. The startWith overloads for
 * games, books and videos put the zone list, the content and its id in the intent, plus category
 * or format where given; isFromGame is true for games and books and false for videos. Each
 * completion reported by the fragment removes and shows the next zone until the list is empty.
 * adCancelled keeps a completion that follows a cancel from counting.
 */
package com.prinorix.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.prinorix.R;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Game;
import com.prinorix.entity.Video;
import com.prinorix.manager.ContentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the outcome of each ad through the AdFragment listener callbacks.
 */
public class AdsActivity extends FragmentActivity implements AdFragment.AdFragmentListener {

    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_CLICK  = 1;
    public static final int RESULT_COMPLETE = 2;

    public static final String CLICK_URL = "click_url";
    public static final String PARAM_CONTENT = "content";
    private static final String PARAM_LIST_ADS = "param_list_ads";
    private static final String PARAM_IS_FROM_GAME = "isFromGame";

    private boolean isFromGame = false;
    private String videoId;
    private CODESContentObject content;
    private AdFragment adFragment;
    private List<AdZone> listAdZones = new ArrayList<>();
    private boolean adCancelled = false;

    public static void startWith(Activity activity, int requestCode, Game game, List<AdZone> listAdZones, String category){
        final Intent intent = new Intent(activity, AdsActivity.class);
        intent.putExtra(PARAM_IS_FROM_GAME, true);

        // The cast requires an ArrayList; any other List implementation throws ClassCastException.
        intent.putParcelableArrayListExtra(PARAM_LIST_ADS, (ArrayList<? extends Parcelable>) listAdZones);

        if (game != null){
            intent.putExtra(PARAM_CONTENT, game);
            intent.putExtra("id", game.getId());
            intent.putExtra("category", category);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWith(Activity activity, int requestCode, Book book, List<AdZone> listAdZones){
        final Intent intent = new Intent(activity, AdsActivity.class);
        intent.putExtra(PARAM_IS_FROM_GAME, true);

        intent.putParcelableArrayListExtra(PARAM_LIST_ADS, (ArrayList<? extends Parcelable>) listAdZones);

        if (book != null){
            intent.putExtra(PARAM_CONTENT, book);
            intent.putExtra("id", book.getId());
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A null activity starts nothing.
     */
    public static void startWith(Activity activity, int requestCode, Video video, List<AdZone> listAdZones) {
        if (activity != null) {
            activity.startActivityForResult(createIntent(activity, video, listAdZones), requestCode);
        }
    }

    /**
     * A fragment with no context, for example one that is detached, starts nothing.
     */
    public static void startWith(Fragment fragment, int requestCode, Video video, List<AdZone> listAdZones) {
        if (fragment.getContext() != null) {
            fragment.startActivityForResult(createIntent(fragment.getContext(), video, listAdZones), requestCode);
        }
    }

    /**
     * Returns null for a null context, which both callers rule out beforehand.
     */
    private static Intent createIntent(Context context, Video video, List<AdZone> listAdZones) {
        if (context == null) {
            return null;
        }

        final Intent intent = new Intent(context, AdsActivity.class);
        intent.putExtra(PARAM_IS_FROM_GAME, false);

        intent.putParcelableArrayListExtra(PARAM_LIST_ADS, (ArrayList<? extends Parcelable>) listAdZones);

        if (video != null) {
            intent.putExtra(PARAM_CONTENT, video);
            intent.putExtra("id", video.getId());
            intent.putExtra("format", video.getFormat());
            intent.putExtra("category", video.getCategory());
        }

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_ads);


        isFromGame = getIntent().getBooleanExtra(PARAM_IS_FROM_GAME, false);
        listAdZones = getIntent().getParcelableArrayListExtra(PARAM_LIST_ADS);

        // With no zones, or a null first zone, no ad is shown and no result is set here.
        if (listAdZones == null || listAdZones.isEmpty() || listAdZones.get(0) == null) {
            return;
        }

        videoId = getIntent().getStringExtra("id");

        // When absent, content stays null and is passed to AdFragment as null.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(PARAM_CONTENT)) {
            content = (CODESContentObject) getIntent().getSerializableExtra(PARAM_CONTENT);
        }

        setBackground();

        tryPlayNextAds();

    }

    private void setBackground() {
        // Only the game and video launchers set a category, so book launches never dim. The fade
        // takes the background to 40% opacity over one second and holds it there.
        String category = getIntent().getStringExtra("category");
        if (!TextUtils.isEmpty(category)) {
            View v = findViewById(R.id.ads_bg);
            if (v != null) {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.4f);
                animation.setDuration(1000);
                animation.setFillAfter(true);
                v.startAnimation(animation);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Set before cancel, so an adFinished call that follows is ignored.
        adCancelled = true;
        if (adFragment != null) {
            adFragment.cancel();
        }

        final Intent intent = new Intent();
        setResult(RESULT_CANCEL, intent);
        // Exceptions thrown while closing are only logged; the cancel result has already been set.
        try {
            super.onBackPressed();
        }catch (IllegalStateException ex){
            Log.d("Error", "Illegal State when Closing Nav Activity");
        }catch (NullPointerException ex){
            Log.d("Error", "Null Pointer when Closing Nav Activity");
        }
    }

    @Override
    public void adCanceled() {
        adCancelled = true;
        adFragment.cancel();
        final Intent intent = new Intent();
        setResult(RESULT_CANCEL, intent);
        finish();
    }

    @Override
    public void adFinished() {
        // Tracking events fire for each completed zone; RESULT_COMPLETE is sent only once no zone
        // is left.
        if (!adCancelled) {
            ContentManager.handleCompleteTrackingEvent();
            ContentManager.handleCloseTrackingEvent();

            if (!tryPlayNextAds()) {
                final Intent intent = new Intent();
                setResult(RESULT_COMPLETE, intent);
                finish();
            }
        }
    }

    @Override
    public void adClicked(String clickUrl) {
        Intent intent = new Intent();
        intent.putExtra(CLICK_URL, clickUrl);
        setResult(RESULT_CLICK, intent);
        finish();
    }

    /**
     * Resets adCancelled so that the new ad's completion counts. With three zones, onCreate shows
     * the first; two adFinished calls show the others; the third returns false, which leads to
     * RESULT_COMPLETE.
     */
    public boolean tryPlayNextAds(){
        adCancelled = false;
        if (listAdZones.isEmpty()) {
            return false;
        }

        try {
            if (!isFinishing()) {
                // The zone is removed before the commit, so if the commit throws
                // IllegalStateException that zone is dropped and false is returned.
                adFragment = AdFragment.newInstance(content, isFromGame, listAdZones.remove(0), videoId, false, 0f);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, adFragment).commit();
                return true;
            }
        } catch (IllegalStateException ignore) {
        }
        return false;
    }
}
