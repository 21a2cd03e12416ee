/*
 * Drives ad playback around a piece of content: it fetches the ad set for the current content,
 * splits it into pre-roll, mid-roll and post-roll zones, and tells an AdsListener when each group
 * is due as the player reports its position through adsCheckAds. For a package of ads it resolves
 * VAST responses one ad at a time, following wrapper URLs, picking a media file by bitrate and
 * collecting tracking URLs into the shared mCurrentVAST, then hands the built ad to a
 * VASTListener. Network replies come back through the generalRequest callbacks, where
 * currentVASTPackage and vastCheckIndex tie each reply to the ad it was requested for, so one VAST
 * lookup runs at a time. Tracking pings and fill reports go out through the app's ApiClient.
 */
package com.prinorix.manager;

import android.content.Intent;
import android.util.Log;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Ad;
import com.prinorix.entity.AdSet;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Game;
import com.prinorix.entity.VAST;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONException;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.helpers.json.XML;
import com.prinorix.network.ApiClient;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.connection.ConnectionType;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.request.modifier.DebugRequestModifier;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Receives the asynchronous VAST and tracking replies as a GeneralAsyncRequestReceiver; the
 * request code sent with each request decides which branch of the callbacks handles the reply.
 */
public class ContentManager implements ApiClient.GeneralAsyncRequestReceiver {

    /**
     * Content whose id is used to fetch ads and whose class picks the event type of fill reports;
     * while it is null, loadAds sends no request and no fill is reported.
     */
    private CODESContentObject mCurrentContent = null;

    private AdsListener mAdsListener = null;
    private VASTListener mVASTListener = null;
    /**
     * VAST object being filled by the parser; tracking URLs from a wrapper and from the inline
     * reply it points to pile up here until clearVAST replaces it or it is reset to null.
     */
    private VAST mCurrentVAST = null;
    /**
     * Request codes travel with each request and come back in the callbacks; REQUEST_CODE_ADS is
     * the only code adsOnAdsResult reacts to.
     */
    public static final int REQUEST_CODE_ADS = 101;
    public static final int REQUEST_CODE_VAST_REQUEST = 102;
    public static final int REQUEST_CODE_VAST_TRACKING = 103;
    /**
     * Ads of the package being resolved; together with vastCheckIndex it tells the reply callback
     * which ad a response belongs to.
     */
    private List<Ad> currentVASTPackage = null;
    /**
     * Index into currentVASTPackage of the ad whose VAST request is in flight; set in
     * requestVASTFromURL and advanced by vastCheckNextIndex.
     */
    private int vastCheckIndex;
    private int nextAdZone = 0;
    /**
     * Zones of each roll as taken from the ad set; mid-roll zones are removed one by one as their
     * seek time is reached, while the pre- and post-roll lists are emptied as a whole once handed
     * to the listener.
     */
    private List<AdZone> preroll;
    private List<AdZone> midroll;
    private List<AdZone> postroll;
    /**
     * Flags for rolls still to be shown; they can be false while the lists hold zones, since
     * non-video content turns the mid and post rolls off.
     */
    private boolean hasPrerollAds = false;
    private boolean hasMidRollAds = false;
    private boolean hasPostRollAds = false;
    /**
     * Set to false when a load starts and to true once the reply arrives, whether or not its data
     * could be read.
     */
    private boolean mAdsIsLoaded = false;
    /**
     * Whether the current load is for video content; only then are mid-roll and post-roll zones
     * kept.
     */
    private boolean mAdsForVideo = false;

    /**
     * Resolves the manager through the app's object graph; the static tracking helpers read the
     * current VAST through this as well.
     */
    public static ContentManager getInstance() {
        return App.graph().contentManager();
    }

    /**
     * Returns mCurrentVAST, the same object as getCurrentVAST.
     */
    public VAST getCurrentContent() {
        return mCurrentVAST;
    }

    public void setCurrentContent(CODESContentObject content) {
        this.mCurrentContent = content;
    }

    public AdsListener getAdsListener() {
        return this.mAdsListener;
    }

    public void setAdsListener(AdsListener listener) {
        this.mAdsListener = listener;
    }

    public VASTListener getVASTListener() {
        return this.mVASTListener;
    }

    public void setVASTListener(VASTListener listener) {
        this.mVASTListener = listener;
    }

    public boolean getAdsIsLoaded() {
        return mAdsIsLoaded;
    }

    public VAST getCurrentVAST() {
        return mCurrentVAST;
    }

    public void setCurrentVAST(VAST newVAST) {
        this.mCurrentVAST = newVAST;
    }

    /**
     * Requests the ads for the current content; the result is handled in {@link #onAdsLoaded}.
     */
    public void loadAds(AdsListener adsListener, boolean adsForVideo) {
        Timber.d("loadAds");
        // Resets the loaded flag first, so callers polling getAdsIsLoaded see false until
        // onAdsLoaded runs.
        mAdsIsLoaded = false;
        mAdsForVideo = adsForVideo;
        this.mAdsListener = adsListener;
        // In debug ad mode each call registers a new modifier on the shared client before the
        // request is made.
        if (Common.DEBUG_ADS)
            App.graph().apiClient().registerRequestModifier(
                    new DebugRequestModifier("get_ads"));

        // Without current content no request is made, so onAdsLoaded never runs and the listener
        // gets no callback for this load.
        if (this.mCurrentContent != null) {
            App.graph().apiClient().getAds(this.mCurrentContent.getId(), this::onAdsLoaded);
        }

    }

    /**
     * Callback of the getAds request. The loaded flag is set before the data is read, so it is
     * true even when getData throws; in that case the error is only logged and the roll fields
     * keep whatever an earlier load left in them.
     */
    public void onAdsLoaded(ResponseContainer<AdSet> container){
        Timber.d("onAdsLoaded");
        mAdsIsLoaded = true;

        try {
            AdSet ads = container.getData();
            processAds(ads);
        } catch (DataRequestException e) {
            Timber.e(e);
        }

        // Reports the pre-roll phase as done right away when no pre-roll is pending, so playback
        // can start; with pre-rolls pending the report comes later from adsCheckPreRollAds. This
        // runs after processAds even when it already fired adsDidCompleteAdShowing.
        if (this.mAdsListener != null && !hasPrerollAds) {
            mAdsListener.adsDidCompletePreRoll();
        }
    }


    /**
     * Stores the three rolls and their flags, then either ends the ad phase at once or starts with
     * the pre-roll check. Without a listener nothing is stored, since nobody could be told about
     * the rolls.
     */
    private void processAds(AdSet ads) {
        Timber.d("processAds");
        if (this.mAdsListener != null) {
            if (ads.isEmpty()) {
                this.mAdsListener.adsDidCompleteAdShowing();
            } else {
                AdSet.AdRolls adRolls = ads.getAdRolls();
                this.preroll = adRolls.getPreRoll();
                this.midroll = adRolls.getMidRoll();
                this.postroll = adRolls.getPostRoll();
                this.hasPrerollAds = adRolls.hasPreRoll();
                this.hasMidRollAds = adRolls.hasMidRoll();
                this.hasPostRollAds = adRolls.hasPostRoll();

                // don't show videos from the mid and post rolls for items that are NOT videos
                if (!mAdsForVideo) {
                    this.hasMidRollAds = false;
                    this.hasPostRollAds = false;
                }

                if (!hasPrerollAds && !hasMidRollAds && !hasPostRollAds) {
                    // if there are no rolls then fire the after all ads completed delegate
                    this.mAdsListener.adsDidCompleteAdShowing();
                } else {
                    // Goes through getInstance(), the graph's manager, to run the first pre-roll
                    // check right after the rolls are stored.
                    this.getInstance().adsCheckPreRollAds();
                }
            }
        }
    }

    /**
     * Dispatches on the position the player reports: 0 means start of playback, -1 means end, and
     * any other value is a mid-roll time. For example, a call with 10 shows the mid-roll zones
     * whose seek is exactly 10.
     */
    public void adsCheckAds(int currentPlaybackTime) {
        Timber.d("adsCheckAds: " + currentPlaybackTime);

        if (currentPlaybackTime == 0) {
            adsCheckPreRollAds();
        } else if (currentPlaybackTime == -1){
            adsCheckPostRollAds();
        } else {
            adsCheckMidRollAds(currentPlaybackTime);
        }
    }

    /**
     * Pre-roll handling takes two calls: the first hands all pre-roll zones to the listener and
     * empties the list, the next finds the list empty, clears the flag and reports
     * adsDidCompletePreRoll. With no pre-roll at all it reports all ads completed only when the
     * other two rolls are off as well.
     */
    private void adsCheckPreRollAds() {
        Timber.d("adsCheckPreRollAds()");

        if (!this.hasPrerollAds) {
            if (!this.hasMidRollAds && !this.hasPostRollAds) {
                this.adsAllAdsCompleted();
            }
        } else if (this.mAdsListener != null && this.preroll.size() > 0) {
            // The listener gets the same list object that is cleared right after this call, so it
            // must use or copy the zones during the call.
            this.mAdsListener.adsWillShowPreRollAds(true, this.preroll);
            this.preroll.clear();
        } else if (this.preroll == null || this.preroll.isEmpty()) {
            this.hasPrerollAds = false;
            Timber.d("All Pre-Roll Ads Completed");
            if (mAdsListener != null) {
                mAdsListener.adsDidCompletePreRoll();
            }
        }
    }

    /**
     * Shows every mid-roll zone whose seek equals the given time and removes it, so each zone
     * fires once. Matching is exact: zones at 10, 10 and 20 give two zones for a call at 10, none
     * for a call at 11, and one for a call at 20, after which the flag is cleared.
     */
    private void adsCheckMidRollAds(int currentSeek) {
        Timber.d("checkMidRollAds");

        if (!this.hasMidRollAds) {
            if (!this.hasPostRollAds) {
                this.adsAllAdsCompleted();
            }
        } else {
            List<AdZone> currAdsList = new ArrayList<>();
            // An explicit iterator lets matched zones be removed while looping; removing through
            // the list itself inside the loop would throw a ConcurrentModificationException.
            Iterator<AdZone> iterator = this.midroll.iterator();

            while (iterator.hasNext()) {
                AdZone roll = iterator.next();
                // found an ad for the current seek time, so add it the list
                if (currentSeek == roll.getSeek()) {
                    currAdsList.add(roll);
                    iterator.remove();
                }
            }

            if (currAdsList.size() > 0) {
                Timber.d("midroll ads count: %d", currAdsList.size());
                if (mAdsListener != null) {
                    mAdsListener.adsWillShowMidRollAds(currAdsList);
                }
            }

            // Emptying the list only clears the flag; adsAllAdsCompleted runs on a later mid-roll
            // check, and only once no post-roll is pending.
            if ((this.midroll == null) || (this.midroll.size() == 0)) {
                this.hasMidRollAds = false;
                Timber.d( "All Mid-Roll Ads Completed");
            }
        }
    }

    /**
     * The end-of-playback check: the first call hands the post-roll zones to the listener and
     * turns the flag off, so the following -1 call reports all ads completed. Without a listener
     * or without zones the flag stays on and the call does nothing.
     */
    private void adsCheckPostRollAds() {
        Timber.d("checkPostRollAds");

        // No Post-roll available for this video
        if (!this.hasPostRollAds) {
            this.adsAllAdsCompleted();
        } else {
            // Post-roll available for this video
            if (mAdsListener != null && this.postroll.size() > 0) {
                mAdsListener.adsWillShowPostRollAds(this.postroll);
                this.postroll.clear();
                this.hasPostRollAds = false;
            }
        }
    }


    /**
     * Handles the result of the ad screen started with REQUEST_CODE_ADS: 0 means closed, 1 clicked
     * and 2 completed, and other values are ignored. Whatever the request code, the current VAST
     * object is dropped at the end.
     */
    public void adsOnAdsResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ADS) {
            if (mAdsListener != null) {
                switch (resultCode) {
                    // closed
                    case 0:
                        // Closing drops every remaining roll and flag, then sends the close
                        // tracking URLs; the tracking helpers read the current VAST, so this has
                        // to run before the reset at the end of the method.
                        adsRemoveAds();
                        handleCloseTrackingEvent();
                        mAdsListener.adsDidCancelAdShowing();
                        break;
                    // clicked
                    case 1:
                        // Click tracking URLs are sent before the listener gets the result intent.
                        handleClickTrackingEvent();
                        mAdsListener.adsDidClickAd(data);
                        break;
                    // completed
                    case 2:
                        mAdsListener.adsDidCompleteAdShowing();
                        break;
                    default:
                        break;
                }
            }

            // remove the listener from the content manager so we don't have to check it
            // when checking if VAST is in use
            getInstance().setVASTListener(null);
        }

        mCurrentVAST = null;
    }

    /**
     * Sends the complete tracking URLs of the current VAST; with no VAST object nothing is sent.
     */
    public static void handleCompleteTrackingEvent() {
        if (getInstance().getCurrentVAST() != null) {
            handleTrackingEvent(getInstance().getCurrentVAST().mCompleteURLs, "Complete");
        }
    }

    public static void handleCloseTrackingEvent() {
        if (getInstance().getCurrentVAST() != null) {
            handleTrackingEvent(getInstance().getCurrentVAST().mCloseURLs, "Close");
        }
    }

    /**
     * Sends the URLs the parser took from ClickTracking, which it stores in mClickThroughURLs.
     */
    public static void handleClickTrackingEvent() {
        if (getInstance().getCurrentVAST() != null) {
            handleTrackingEvent(getInstance().getCurrentVAST().mClickThroughURLs, "Click");
        }
    }

    /**
     * Only non-null, non-empty lists are passed on; the event name is used for the debug log only.
     */
    private static void handleTrackingEvent(ArrayList<String> listUrls, String event) {
        if (listUrls != null && listUrls.size() > 0) {
            getInstance().adsSendVASTTrackingEventsForURLs(listUrls, event);
        }
    }

    /**
     * Drops the VAST object before telling the listener that every roll is done.
     */
    private void adsAllAdsCompleted() {
        this.mCurrentVAST = null;

        if (this.mAdsListener != null) {
            mAdsListener.adsAllAdsCompleted();
        }
    }

    /**
     * Empties the roll lists in place and turns every flag off, so later adsCheckAds calls find
     * nothing left to show.
     */
    private void adsRemoveAds() {
        if (this.preroll != null) {
            this.preroll.clear();
        }
        if (this.midroll != null) {
            this.midroll.clear();
        }
        if (this.postroll != null) {
            this.postroll.clear();
        }

        this.hasPrerollAds = false;
        this.hasMidRollAds = false;
        this.hasPostRollAds = false;
    }

    /**
     * Replaces the rolls with copies of the first pre-roll zone for testing: one extra pre-roll at
     * seek 0, three mid-rolls at 10, two at 20, and the zone twice as post-roll, the new zones
     * holding only the first ad of its package. It needs a non-empty pre-roll list and non-null
     * mid- and post-roll lists.
     */
    private void adsPrepareTestAds() {
        if (!this.preroll.isEmpty())  {
            this.hasPrerollAds = true;
            this.hasMidRollAds = true;
            this.hasPostRollAds = true;

            AdZone adZone = this.preroll.get(0);
            this.preroll.clear();
            this.preroll.add(adZone);

            ArrayList<Ad> pack = new ArrayList<Ad>();
            pack.add(adZone.getPackage().get(0));

            this.preroll.add(new AdZone(adZone.getType(), String.valueOf(0), pack));
            this.midroll.add(new AdZone(adZone.getType(), String.valueOf(10), pack));
            this.midroll.add(new AdZone(adZone.getType(), String.valueOf(10), pack));
            this.midroll.add(new AdZone(adZone.getType(), String.valueOf(10), pack));
            this.midroll.add(new AdZone(adZone.getType(), String.valueOf(20), pack));
            this.midroll.add(new AdZone(adZone.getType(), String.valueOf(20), pack));
            this.postroll.add(adZone);
            this.postroll.add(adZone);
        }
    }

    /**
     * Starts resolving VAST for the ads of a package from the first one. The listener is stored
     * even when the package is null or empty; in that case no request is made and the listener
     * gets no callback.
     */
    public void loadVASTAdForPackage(List<Ad> adPackage, VASTListener listener) {
        this.mVASTListener = listener;
        if (adPackage != null && adPackage.size() > 0) {
            currentVASTPackage = adPackage;
            this.loadVASTPackage(adPackage, 0);
        }
    }

    /**
     * This will check if there's VAST available and then request it if it is
     */
    private void loadVASTPackage(List <Ad> adPackage, int index)
    {
        // Ads without a VAST URL are skipped by recursing to the next index, and only after the
        // last ad does the listener get null. For a package of three ads where only the third has
        // a URL, indexes 0 and 1 are skipped and the request is made for index 2.
        Ad ad = adPackage.get(index);
        if (ad != null && ad.getVASTUrl() != null) {
            String vastURL = ad.getVASTUrl();

            // In debug mode the configured test URL replaces the server's one
            if (Common.DEBUG_VAST) {
                vastURL = Common.DEBUG_VAST_URL;
            }
            requestVASTFromURL(vastURL, ad, index);
        } else {
            // if there is no VAST available then start the next ad (if it's not the last one)
            int next = index + 1;
            if (next < adPackage.size()) {
                // Each skip starts from a fresh VAST object that keeps only the seek value.
                clearVAST();
                loadVASTPackage(adPackage, next);
            } else if (this.mVASTListener != null) {
                mVASTListener.vastShowAd(null);
            }
        }
    }

    /**
     * Records which package index the reply belongs to before sending, since the callbacks only
     * receive the request code and the response text. Wrapper URLs come through here with the same
     * index, so the nested reply is parsed for the same ad.
     */
    private void requestVASTFromURL(String url, Ad ad, int index) {
        if (Common.DEBUG_VAST) {
            Log.d("VAST", "Request VAST from URL: " + url);
        }

        vastCheckIndex = index;

        if (url != null && App.graph().apiClient() != null) {

            App.graph().apiClient().sendGeneralAsyncRequest(REQUEST_CODE_VAST_REQUEST, url, this);
        } else {
            // With no URL or no API client the lookup moves straight on to the next ad instead of
            // waiting for a callback.
            this.vastCheckNextIndex();
        }
    }

    /**
     * Moves to the next ad of the package after a failed or empty VAST reply; past the last index
     * the listener gets null. For a package of three, a failure at index 2 makes the index 3,
     * which is not below the size, so null is sent.
     */
    private void vastCheckNextIndex() {
        vastCheckIndex++;
        if (currentVASTPackage != null && vastCheckIndex < currentVASTPackage.size()) {
            clearVAST();
            loadVASTPackage(currentVASTPackage, vastCheckIndex);
        } else if (this.mVASTListener != null) {
            mVASTListener.vastShowAd(null);
        }
    }

    /**
     * This will clean up the current VAST ad object, keeping its seek position
     */
    private void clearVAST() {
        // Replaces the VAST object with a new one that keeps only the seek value; for example a
        // seek of 30 carries over, while the gathered URLs and media details stay with the old
        // object.
        int seek = 0;

        if (mCurrentVAST != null) {
            seek = mCurrentVAST.mSeek;

            mCurrentVAST = null;
        }

        mCurrentVAST = new VAST();
        mCurrentVAST.mSeek = seek;
    }

    @Override
    public void generalRequestFailure(int requestCode, String errorMessage) {
        // VAST request failures move on to the next ad of the package; failed tracking pings are
        // only logged.
        Timber.d("VAST", "RECEIVED ERROR: " + errorMessage);
        if (requestCode == REQUEST_CODE_VAST_REQUEST) {
            vastCheckNextIndex();
        } else if (requestCode == REQUEST_CODE_VAST_TRACKING) {
            Timber.d("VAST", "TRACKING FAILED");
        }
    }

    @Override
    public void generalRequestSuccess(int requestCode, String responseString) {

        if (requestCode == REQUEST_CODE_VAST_REQUEST) {

            Timber.d("VAST", "RECEIVED RESPONSE: " + responseString);

            JSONObject vastDict;
            try {
                // Converts the XML reply to JSON and unwraps the root VAST element when present,
                // so parseVASTDict finds the Ad child at the top level.
                vastDict = XML.toJSONObject(responseString);
                Timber.d("VAST", "JSON: " + vastDict);

                if (vastDict.has("VAST")) {
                    vastDict = (JSONObject) vastDict.get("VAST");
                }

                String vastReturn = parseVASTDict(
                        vastDict,
                        currentVASTPackage,
                        vastCheckIndex
                );
                if (vastReturn.equalsIgnoreCase("false")) {
                    // No usable creative in this VAST, so try the next ad of the package
                    this.vastCheckNextIndex();
                } else if (vastReturn.equalsIgnoreCase("true")) {
                    // If we get true back, this means we've identified VAST, and the object has loaded into memory
                } else {
                    // We have an external VAST URL from within the DICT, so lets just go and parse that
                    Ad ad = currentVASTPackage.get(vastCheckIndex);
                    // The wrapper URL is requested for the same index without clearing the VAST
                    // object, so tracking URLs gathered from the wrapper stay and the nested reply
                    // adds its own.
                    requestVASTFromURL(vastReturn, ad, vastCheckIndex);
                }
            } catch (JSONException e) {
                // A reply that can't be converted ends the lookup with null for the listener
                // instead of trying the next ad.
                Timber.d("VAST", "JSON EXCEPTION: " + e.getMessage());
                if (mVASTListener != null) {
                    mVASTListener.vastShowAd(null);
                }
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODE_VAST_TRACKING) {
            Timber.d("VAST", "TRACKING SUCCESSFUL");
        }
    }

    /**
     * Re-encodes the given URL; returns it unchanged if it can't be parsed.
     */
    public String urlEncodedString(String inputURL) {

        try {
            URL url = new URL(inputURL);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return uri.toURL().toString();
        } catch (MalformedURLException ex) {
            return inputURL;
        } catch (URISyntaxException ex) {
            return inputURL;
        }
    }

    /**
     * Parses a VAST response into the current VAST object.
     *
     * @return "true" if an ad was handed to the listener, "false" if nothing usable was found,
     * otherwise the URL of a wrapped VAST to request next
     */
    private String parseVASTDict(JSONObject vastDict, List<Ad> adPackage, int index) {
        if (adPackage == null ||
                // if we somehow go past the end of the array error gracefully
                index >= adPackage.size()) {
            return "false";
        }

        // make sure there is a VAST object to fill
        if (this.mCurrentVAST == null) {
            clearVAST();
        }

        // The package entry supplies the pingback key and service used for fill reports and for
        // the ad built below.
        Ad vastOption = adPackage.get(index);

        Timber.d("VAST", "DICT: " + vastDict);

        // No Ad element in the response
        if (!vastDict.has("Ad")) {
            // A reply without an Ad element is reported as a failed fill and leaves a fresh VAST
            // object for the next attempt.
            registerVASTFillWithPingbackKey(vastOption.getPingBackKey(), false, null);
            clearVAST();
            return "false"; // Go to the next ad if available
        }

        boolean hasGoodCreative = false;

        // Only the first Ad of a reply with several is parsed.
        Object adsObject = vastDict.get("Ad");
        if ((adsObject instanceof  JSONArray) && ((JSONArray) adsObject).length() > 0) {
            adsObject = (((JSONArray) adsObject).get(0));
        }

        // Impression and tracking URLs of an InLine ad are collected before it is known whether a
        // usable media file exists; if none is found, clearVAST drops them with the rest.
        if ((adsObject instanceof JSONObject) && ((JSONObject) adsObject).has("InLine")) {
            JSONObject linearDict = null;

            JSONObject ad = (JSONObject) ((JSONObject) adsObject).get("InLine");
            addVASTTrackingEvents(ad);

            // Looks for the Linear element in a single Creative, then in the first of several
            // Creatives, and finally falls back to a Video element.
            if (ad.has("Creatives") && (ad.get("Creatives") instanceof JSONObject) && ((JSONObject) ad.get("Creatives")).has("Creative") && (((JSONObject) ad.get("Creatives")).get("Creative") instanceof JSONObject) && ((JSONObject) ((JSONObject) ad.get("Creatives")).get("Creative")).has("Linear")) {
                linearDict = (JSONObject) ((JSONObject) ((JSONObject) ad.get("Creatives")).get("Creative")).get("Linear");

            } else if (ad.has("Creatives") && (ad.get("Creatives") instanceof JSONObject) && ((JSONObject) ad.get("Creatives")).has("Creative")
                    && (((JSONObject) ad.get("Creatives")).get("Creative") instanceof JSONArray)
                    && (((JSONArray) ((JSONObject) ad.get("Creatives")).get("Creative")).length() > 0) && ((JSONArray) ((JSONObject) ad.get("Creatives")).get("Creative")).get(0) != null && (((JSONArray) ((JSONObject) ad.get("Creatives")).get("Creative")).get(0) instanceof JSONObject) && ((JSONObject) ((JSONArray) ((JSONObject) ad.get("Creatives")).get("Creative")).get(0)).has("Linear")) {
                linearDict = (JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ad.get("Creatives")).get("Creative")).get(0)).get("Linear");

            } else if (ad.has("Video") && (ad.get("Video") instanceof JSONObject)) {
                // need to test this with a VAST feed that contains this format
                linearDict = (JSONObject) ad.get("Video");
            }

            // if an object is returned by one of the above tests, try to parse out the creative content
            if (this.mCurrentVAST != null && linearDict != null) {

                // Duration is only taken when it is a string; it is later split into fields to
                // build the duration and quartile times.
                if (linearDict.has("Duration") && (linearDict.get("Duration") instanceof String)) {
                    if (this.mCurrentVAST == null) {
                        return "false";
                    }

                    this.mCurrentVAST.mDuration = (String) linearDict.get("Duration");
                }

                if (this.mCurrentVAST != null && linearDict.has("VideoClicks") && (linearDict.get("VideoClicks") instanceof JSONObject) && ((JSONObject) linearDict.get("VideoClicks")).has("ClickThrough")) {
                    Object clickThrough = null;

                    clickThrough = ((JSONObject) linearDict.get("VideoClicks")).get("ClickThrough");
                    // Sometimes it doesn't have a URL reference on it but is direct, so we have to deal with both types
                    if ((clickThrough instanceof JSONObject) && ((JSONObject) clickThrough).has("URL") && (((JSONObject) clickThrough).get("URL") instanceof JSONObject) && ((JSONObject) ((JSONObject) clickThrough).get("URL")).has("__cdata")) {
                        this.mCurrentVAST.mClickUrl = (String) ((JSONObject) ((JSONObject) clickThrough).get("URL")).get("__cdata");
                    }else if (clickThrough instanceof String) {
                        this.mCurrentVAST.mClickUrl = (String) clickThrough;
                    }

                    // ClickTracking goes into the list that handleClickTrackingEvent sends, and
                    // only a non-empty string is taken.
                    Object clickTracking = ((JSONObject) linearDict.get("VideoClicks")).get("ClickTracking");
                    if (clickTracking != null && (clickTracking instanceof String) && ((String) clickTracking).length() > 0) {
                        this.mCurrentVAST.mClickThroughURLs.add((String) clickTracking);
                    }
                }

                JSONArray mediaFiles = null;
                // Several MediaFile entries are used as they are; a single entry is wrapped in a
                // new array so one loop serves both shapes.
                if (linearDict.has("MediaFiles") && (linearDict.get("MediaFiles") instanceof JSONObject) && ((JSONObject) linearDict.get("MediaFiles")).has("MediaFile") && (((JSONObject) linearDict.get("MediaFiles")).get("MediaFile") instanceof JSONArray) && (((JSONArray) ((JSONObject) linearDict.get("MediaFiles")).get("MediaFile")).length() > 0)) {
                    mediaFiles = ((JSONArray) ((JSONObject) linearDict.get("MediaFiles")).get("MediaFile"));
                } else if (linearDict.has("MediaFiles") && (linearDict.get("MediaFiles") instanceof JSONObject) && ((JSONObject) linearDict.get("MediaFiles")).has("MediaFile") && (((JSONObject) linearDict.get("MediaFiles")).get("MediaFile") instanceof JSONObject)) {

                    mediaFiles = new JSONArray();
                    mediaFiles.put(((JSONObject) linearDict.get("MediaFiles")).get("MediaFile"));
                }

                // The bitrate limit is 2500, or 1500 on a cellular connection; the best bitrate
                // taken so far starts at 0.
                Integer highestBitrate = 0;
                Integer maxBitrate = 2500;

                // Reduce the available bitrate if we are on a cellular connection
                if (App.graph().connectivityMonitor().getCurrentConnection() == ConnectionType.CELLULAR) {
                    maxBitrate = 1500;
                }

                // Two passes: first within the connection's bitrate limit, then with a limit of 5000
                for (int passNumber = 0; passNumber < 2; passNumber++) {

                    for (int i = 0; mediaFiles != null && i < mediaFiles.length(); i++) {

                        // A media file is considered only if it has a URL under URL, content,
                        // __cdata or __text and a type under _type or type.
                        if (mediaFiles.get(i) != null && (mediaFiles.get(i) instanceof JSONObject) && (((JSONObject) mediaFiles.get(i)).has("__cdata") || ((JSONObject) mediaFiles.get(i)).has("__text") || ((JSONObject) mediaFiles.get(i)).has("URL") || ((JSONObject) mediaFiles.get(i)).has("content")) && (((JSONObject) mediaFiles.get(i)).has("_type") || ((JSONObject) mediaFiles.get(i)).has("type"))) {

                            String mediaURL = null;
                            // URL keys are tried in the order URL, content, __cdata, __text; for
                            // type, bitrate, delivery, width and height the underscore-prefixed
                            // key wins over the plain one.
                            if (((JSONObject) mediaFiles.get(i)).has("URL")) {
                                mediaURL = (String) ((JSONObject) mediaFiles.get(i)).get("URL");
                            } else if (((JSONObject) mediaFiles.get(i)).has("content")) {
                                mediaURL = (String) ((JSONObject) mediaFiles.get(i)).get("content");
                            } else if (((JSONObject) mediaFiles.get(i)).has("__cdata")) {
                                mediaURL = (String) ((JSONObject) mediaFiles.get(i)).get("__cdata");
                            } else if (((JSONObject) mediaFiles.get(i)).has("__text")) {
                                mediaURL = (String) ((JSONObject) mediaFiles.get(i)).get("__text");
                            }

                            String type = "";
                            if (((JSONObject) mediaFiles.get(i)).has("_type")) {
                                type = (String) ((JSONObject) mediaFiles.get(i)).get("_type");
                            } else if (((JSONObject) mediaFiles.get(i)).has("type")) {
                                type = (String) ((JSONObject) mediaFiles.get(i)).get("type");
                            }

                            // A file without a bitrate counts as 1200, which is within both
                            // first-pass limits of 2500 and 1500.
                            String bitrate = "1200";
                            if (((JSONObject) mediaFiles.get(i)).has("_bitrate")) {
                                bitrate = String.valueOf(((JSONObject) mediaFiles.get(i)).get("_bitrate"));
                            } else if (((JSONObject) mediaFiles.get(i)).has("bitrate")) {
                                bitrate = String.valueOf(((JSONObject) mediaFiles.get(i)).get("bitrate"));
                            }

                            String delivery = "";
                            if (((JSONObject) mediaFiles.get(i)).has("_delivery")) {
                                delivery = (String) ((JSONObject) mediaFiles.get(i)).get("_delivery");
                            } else if (((JSONObject) mediaFiles.get(i)).has("delivery")) {
                                delivery = (String) ((JSONObject) mediaFiles.get(i)).get("delivery");
                            }

                            // mpegurl media get a fixed bitrate
                            if (type.toLowerCase().contains("x-mpegurl")) {
                                // Setting the best bitrate to 1000 means a later mp4 replaces the
                                // mpegurl file only if its bitrate is above 1000.
                                highestBitrate = 1000;
                                bitrate = "1000";
                            }

                            Timber.d("VAST", "Bitrate: " + bitrate);
                            Timber.d("VAST", "Type: " + type);

                            // Take an mp4 if its bitrate is higher than the best so far but within the max bitrate,
                            // OR if the ad is a mpegurl, which is taken regardless of the bitrate
                            if ((this.mCurrentVAST != null) && type.toLowerCase().contains("mp4") && (bitrate != null) && (bitrate.length() < 9) && (Integer.parseInt(bitrate) > highestBitrate) && (Integer.parseInt(bitrate) <= maxBitrate) || type.toLowerCase().contains("x-mpegurl")) {
                                try {
                                    highestBitrate = Integer.parseInt(bitrate);

                                    this.mCurrentVAST.mCreativeURL = mediaURL;

                                    if (delivery != null) {
                                        this.mCurrentVAST.mDelivery = delivery;
                                    }

                                    if (((JSONObject) mediaFiles.get(i)).has("_width")) {
                                        this.mCurrentVAST.mVideoWidth = String.valueOf(((JSONObject) mediaFiles.get(i)).get("_width"));
                                    } else if (((JSONObject) mediaFiles.get(i)).has("width")) {
                                        this.mCurrentVAST.mVideoWidth = String.valueOf(((JSONObject) mediaFiles.get(i)).get("width"));
                                    }

                                    if (((JSONObject) mediaFiles.get(i)).has("_height")) {
                                        this.mCurrentVAST.mVideoHeight = String.valueOf(((JSONObject) mediaFiles.get(i)).get("_height"));
                                    } else if (((JSONObject) mediaFiles.get(i)).has("height")) {
                                        this.mCurrentVAST.mVideoHeight = String.valueOf(((JSONObject) mediaFiles.get(i)).get("height"));
                                    }

                                    // A creative counts as good only when the package ad has both
                                    // a service and a pingback key; otherwise the URL is stored
                                    // but the pass still counts as a miss.
                                    if ((mediaURL != null) && vastOption != null && vastOption.getService() != null && vastOption.getPingBackKey() != null) {
                                        this.mCurrentVAST.mService = vastOption.getService();
                                        this.mCurrentVAST.mPingbackKey = vastOption.getPingBackKey();

                                        hasGoodCreative = true;
                                    }
                                } catch (NullPointerException e ){
                                    // Fails if our VAST object becomes null while we check against it
                                    Timber.d("VAST", "VAST Object Released while checking video object");
                                    return "false";
                                }
                            }
                        }
                    }

                    // If one of the creatives is good, we want to break out here
                    if (hasGoodCreative) {
                        break;
                    } else {
                        // Retry with a higher bitrate limit
                        maxBitrate = 5000;
                    }
                }

                // If our ad is good and has a mediaURL, register the fill and hand the ad to the listener
                if (hasGoodCreative && this.mCurrentVAST != null && this.mCurrentVAST.mCreativeURL != null) {
                    try {
                        // The fill is reported as a success before the ad object is built.
                        registerVASTFillWithPingbackKey(this.mCurrentVAST.mPingbackKey, true, this.mCurrentVAST.mCreativeURL);
                        Ad ad2 = new Ad(null);
                        ad2.setTeaser(null);
                        ad2.setUrl(this.mCurrentVAST.mCreativeURL);
                        ad2.setDelivery(this.mCurrentVAST.mDelivery);
                        ad2.setClickUrl(this.mCurrentVAST.mClickUrl);
                        ad2.setPingBackKey(this.mCurrentVAST.mPingbackKey);

                        // Uses the last colon-separated field of the duration as seconds: 00:00:30
                        // gives 30, quartiles of 7.5, 15.0 and 22.5, and a duration of 30;
                        // 00:00:15.500 gives 15.5 and a duration of 15 after the cast.
                        String[] durationComps = this.mCurrentVAST.mDuration.split(":");
                        String duration = "15";
                        if (durationComps.length > 0) {
                            duration = durationComps[durationComps.length - 1];
                        }

                        // Set up progress events based on the quartile times
                        double firstQuartile = Double.parseDouble(duration) * 0.25;
                        double midpoint = Double.parseDouble(duration) * 0.5;
                        double thirdQuartile = Double.parseDouble(duration) * 0.75;

                        // The quartile times go into a new map on the VAST object, keyed by the
                        // same event names the tracking URLs use.
                        this.mCurrentVAST.mProgressEvents = new HashMap<>();
                        this.mCurrentVAST.mProgressEvents.put("firstQuartile", String.valueOf(firstQuartile));
                        this.mCurrentVAST.mProgressEvents.put("midpoint", String.valueOf(midpoint));
                        this.mCurrentVAST.mProgressEvents.put("thirdQuartile", String.valueOf(thirdQuartile));

                        ad2.setDuration((int) Double.parseDouble(duration));

                        // Width and height were stored as strings from the chosen media file and
                        // are parsed to ints here.
                        ad2.setWidth(Integer.parseInt(this.mCurrentVAST.mVideoWidth));
                        ad2.setHeight(Integer.parseInt(this.mCurrentVAST.mVideoHeight));
                        // The seek carried over by clearVAST ends up on the built ad.
                        ad2.setSeek(this.mCurrentVAST.mSeek);

                        if (this.mVASTListener != null) {
                            mVASTListener.vastShowAd(ad2);
                        }

                        return "true";
                    } catch (NullPointerException e) {
                        // Fails if our VAST object becomes null while we check against it
                        Timber.d("VAST", "VAST Cleared before Settings Creative");
                        return "false";
                    }
                }
            }

        } else if ((adsObject instanceof JSONObject) && ((JSONObject) adsObject).has("Wrapper")
                && (((JSONObject) adsObject).get("Wrapper") instanceof JSONObject)
                && ((JSONObject) ((JSONObject) adsObject).get("Wrapper")).has("VASTAdTagURI")) {
            // A Wrapper VAST points to another VAST, which is requested instead
            JSONObject wrapper = (JSONObject) ((JSONObject) adsObject).get("Wrapper");
            // Wrapper tracking URLs are kept in the current VAST, since the reply fetched from
            // VASTAdTagURI is parsed into the same object without clearing it.
            addVASTTrackingEvents(wrapper);

            JSONObject ad = (JSONObject) ((JSONObject) adsObject).get("Wrapper");

            // Returns the nested VAST URL, which generalRequestSuccess then requests for the same
            // ad index.
            return (String)ad.get("VASTAdTagURI");
        }

        // If we get here, we didn't have any good creatives, so lets register the failure
        registerVASTFillWithPingbackKey(vastOption.getPingBackKey(), false, null);

        // no media files were found, so we need to clear this out
        clearVAST();

        return "false";
    }


    /**
     * Collects the impression and tracking event URLs of the given VAST element into the current VAST object.
     */
    private void addVASTTrackingEvents(JSONObject vastDict)
    {
        // Impressions are read in one of three shapes: an array of strings, an object whose URL
        // child holds __text or content, or a plain string.
        if (this.mCurrentVAST != null && vastDict != null)
        {
            if (vastDict.has("Impression") && (vastDict.get("Impression") instanceof JSONArray) && (((JSONArray)vastDict.get("Impression")).length() > 0)) {

                JSONArray impressionURLs = (JSONArray)vastDict.get("Impression");
                // we might have multiple impressions listed, so let's loop through them (should be an array)
                if (impressionURLs != null) {
                    for (int i = 0; i < impressionURLs.length(); i++) {
                        try {
                            this.mCurrentVAST.mImpressionURLs.add(impressionURLs.getString(i));
                        } catch (NullPointerException e) {
                            // This crashes if our VAST becomes null while we are looping through Impressions
                            Timber.d("VAST", "Can't Add Impressions URLs to tracking");
                            return;
                        }
                    }
                }
            } else if (vastDict.has("Impression") && (vastDict.get("Impression") instanceof JSONObject) && ((JSONObject) vastDict.get("Impression")).has("URL") && (((JSONObject) vastDict.get("Impression")).get("URL") instanceof JSONObject) && (((JSONObject) ((JSONObject) vastDict.get("Impression")).get("URL")).has("__text") || ((JSONObject) ((JSONObject) vastDict.get("Impression")).get("URL")).has("content"))) {
                String impressionURL = null;

                if (((JSONObject) ((JSONObject) vastDict.get("Impression")).get("URL")).has("__text")) {
                    impressionURL = (String) ((JSONObject) ((JSONObject) vastDict.get("Impression")).get("URL")).get("__text");
                } else if (((JSONObject) ((JSONObject) vastDict.get("Impression")).get("URL")).has("content")) {
                    impressionURL = (String) ((JSONObject) ((JSONObject) vastDict.get("Impression")).get("URL")).get("content");
                }

                if (impressionURL != null) {
                    this.mCurrentVAST.mImpressionURLs.add(impressionURL);
                }
            } else if (vastDict.has("Impression") && vastDict.get("Impression") instanceof String) {

                this.mCurrentVAST.mImpressionURLs.add((String) vastDict.get("Impression"));
            }

            // Add the VAST Tracking Events
            JSONArray trackingEvents = null;
            // Tracking entries are looked for directly under TrackingEvents, then in the Linear
            // element of a single Creative, then in that of the first Creative; in each case
            // Tracking must be a non-empty array.
            if (vastDict.has("TrackingEvents") && (vastDict.get("TrackingEvents") instanceof JSONObject) && ((JSONObject) vastDict.get("TrackingEvents")).has("Tracking") && (((JSONObject) vastDict.get("TrackingEvents")).get("Tracking") instanceof JSONArray) && (((JSONArray) ((JSONObject) vastDict.get("TrackingEvents")).get("Tracking")).length() > 0)) {
                trackingEvents = ((JSONArray) ((JSONObject) vastDict.get("TrackingEvents")).get("Tracking"));
            } else if (vastDict.has("Creatives") && (vastDict.get("Creatives") instanceof JSONObject) && ((JSONObject) vastDict.get("Creatives")).has("Creative") && (((JSONObject) vastDict.get("Creatives")).get("Creative") instanceof JSONObject) && ((JSONObject) ((JSONObject) vastDict.get("Creatives")).get("Creative")).has("Linear")) {
                JSONObject linearDict = (JSONObject) ((JSONObject) ((JSONObject) vastDict.get("Creatives")).get("Creative")).get("Linear");

                if (linearDict.has("TrackingEvents") && (linearDict.get("TrackingEvents") instanceof JSONObject) && ((JSONObject) linearDict.get("TrackingEvents")).has("Tracking") && (((JSONObject) linearDict.get("TrackingEvents")).get("Tracking") instanceof JSONArray) && (((JSONArray) ((JSONObject) linearDict.get("TrackingEvents")).get("Tracking")).length() > 0)) {
                    trackingEvents = ((JSONArray) ((JSONObject) linearDict.get("TrackingEvents")).get("Tracking"));
                }
            } else if (vastDict.has("Creatives") && (vastDict.get("Creatives") instanceof JSONObject) && ((JSONObject) vastDict.get("Creatives")).has("Creative") && (((JSONObject) vastDict.get("Creatives")).get("Creative") instanceof JSONArray) && (((JSONArray) ((JSONObject) vastDict.get("Creatives")).get("Creative")).length() > 0) && ((JSONArray) ((JSONObject) vastDict.get("Creatives")).get("Creative")).get(0) != null && (((JSONArray) ((JSONObject) vastDict.get("Creatives")).get("Creative")).get(0) instanceof JSONObject) && ((JSONObject) ((JSONArray) ((JSONObject) vastDict.get("Creatives")).get("Creative")).get(0)).has("Linear")) {
                JSONObject linearDict = (JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) vastDict.get("Creatives")).get("Creative")).get(0)).get("Linear");

                if (linearDict.has("TrackingEvents") && (linearDict.get("TrackingEvents") instanceof JSONObject) && ((JSONObject) linearDict.get("TrackingEvents")).has("Tracking") && (((JSONObject) linearDict.get("TrackingEvents")).get("Tracking") instanceof JSONArray) && (((JSONArray) ((JSONObject) linearDict.get("TrackingEvents")).get("Tracking")).length() > 0)) {
                    trackingEvents = ((JSONArray) ((JSONObject) linearDict.get("TrackingEvents")).get("Tracking"));
                }
            }

            // If we found tracking events, loop them and add their respective urls
            if (trackingEvents != null) {
                for (int i = 0; i < trackingEvents.length(); i++) {

                    // Event names come from _event or event; URLs come from content, __text or
                    // text, then from the same keys under a URL child.
                    JSONObject trackingEvent = ((JSONObject) trackingEvents.get(i));
                    String trackingURL = null;
                    String event = null;

                    if (trackingEvent != null) {
                        if (trackingEvent.has("_event")) {
                            event = (String) trackingEvent.get("_event");
                        } else if (trackingEvent.has("event")) {
                            event = (String) trackingEvent.get("event");
                        }

                        if (trackingEvent.has("content")) {
                            trackingURL = (String) trackingEvent.get("content");
                        } else if (trackingEvent.has("__text")) {
                            trackingURL = (String) trackingEvent.get("__text");
                        } else if (trackingEvent.has("text")) {
                            trackingURL = (String) trackingEvent.get("text");
                        } else if (trackingEvent.has("URL") && trackingEvent.get("URL") instanceof JSONObject && ((JSONObject)trackingEvent.get("URL")).has("__text")) {
                            trackingURL = (String) ((JSONObject) trackingEvent.get("URL")).get("__text");
                        } else if (trackingEvent.has("URL") && trackingEvent.get("URL") instanceof JSONObject && ((JSONObject)trackingEvent.get("URL")).has("text")) {
                            trackingURL = (String) ((JSONObject) trackingEvent.get("URL")).get("text");
                        } else if (trackingEvent.has("URL") && trackingEvent.get("URL") instanceof JSONObject && ((JSONObject)trackingEvent.get("URL")).has("content")) {
                            trackingURL = (String) ((JSONObject) trackingEvent.get("URL")).get("content");
                        }
                    }


                    // Each URL goes to the list matching its event name, compared without regard
                    // to case; URLs with other event names are dropped.
                    if (this.mCurrentVAST != null && trackingURL != null) {

                        try {
                            if (event.equalsIgnoreCase("impression")) {
                                this.mCurrentVAST.mImpressionURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("creativeView")) {
                                this.mCurrentVAST.mCreativeViewURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("start")) {
                                this.mCurrentVAST.mStartURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("pause")) {
                                this.mCurrentVAST.mPauseURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("resume")) {
                                this.mCurrentVAST.mResumeURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("rewind")) {
                                this.mCurrentVAST.mRewindURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("skip")) {
                                this.mCurrentVAST.mSkipURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("mute")) {
                                this.mCurrentVAST.mMuteURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("unmute")) {
                                this.mCurrentVAST.mUnmuteURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("expand")) {
                                this.mCurrentVAST.mExpandURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("fullscreen")) {
                                this.mCurrentVAST.mFullscreenURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("collapse")) {
                                this.mCurrentVAST.mCollapseURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("acceptInvitation")) {
                                this.mCurrentVAST.mAcceptInvitationURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("firstQuartile")) {
                                this.mCurrentVAST.mFirstQuartileURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("midpoint")) {
                                this.mCurrentVAST.mMidpointURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("thirdQuartile")) {
                                this.mCurrentVAST.mThirdQuartileURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("complete")) {
                                this.mCurrentVAST.mCompleteURLs.add(trackingURL);
                            } else if (event.equalsIgnoreCase("close")) {
                                this.mCurrentVAST.mCloseURLs.add(trackingURL);
                            }
                        } catch (NullPointerException e) {
                            Timber.d("VAST", "VAST Object Released Before Adding Tracking");
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports to the API whether a VAST fill worked, with an event type chosen by content class:
     * Game gives GAME, Book gives BOOK, and anything else SHOW. Without current content nothing is
     * sent.
     */
    private void registerVASTFillWithPingbackKey(String pingbackKey, boolean success, String creativeURL) {

        if (this.mCurrentContent != null) {
            Ad.EventType eventType = Ad.EventType.SHOW;
            if (this.mCurrentContent instanceof Game) {
                eventType = Ad.EventType.GAME;
            } else if (this.mCurrentContent instanceof Book){
                eventType = Ad.EventType.BOOK;
            }
            App.graph().apiClient().registerVASTFill(this.mCurrentContent, eventType, pingbackKey, success, creativeURL);
        }
    }

    /**
     * Sends a tracking request for each of the given URLs.
     */
    public void adsSendVASTTrackingEventsForURLs(ArrayList <String> trackingEvents, String eventName)
    {
        // Each URL is sent as its own request with the tracking code, so the replies only reach
        // the logging branches of the callbacks and leave vastCheckIndex alone.
        if (trackingEvents != null && trackingEvents.size() > 0) {
            if (Common.DEBUG_VAST) {
                Timber.d("VAST", "Sending Tracking Event: " + eventName);
            }

            for (int i = 0; i < trackingEvents.size(); i++) {
                String trackingURL = (String)trackingEvents.get(i);
                App.graph().apiClient().sendGeneralAsyncRequest(REQUEST_CODE_VAST_TRACKING, trackingURL, this);
            }
        }
    }


    /**
     * The callback interface for ad lifecycles
     */
    public interface AdsListener {

        void adsDidCancelAdShowing();
        void adsDidClickAd(Intent data);
        void adsDidCompleteAdShowing();
        /**
         * Fired once the pre-roll phase is over, or right after loading when no pre-roll is
         * pending.
         */
        void adsDidCompletePreRoll();
        void adsAllAdsCompleted();
        /**
         * Each call in this class passes true for fromObject.
         */
        void adsWillShowPreRollAds(Boolean fromObject, List<AdZone> ads);
        void adsWillShowMidRollAds(List<AdZone> ads);
        void adsWillShowPostRollAds(List<AdZone> ads);
    }

    /**
     * The callback interface for VAST lifecycles
     */
    public interface VASTListener {

        /**
         * Receives the built ad, or null when no ad of the package could be loaded or a reply
         * couldn't be converted.
         */
        void vastShowAd(Ad ad);
    }

}
