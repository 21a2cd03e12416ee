package com.prinorix;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prinorix.app.App;
import com.prinorix.entity.Ad;
import com.prinorix.entity.AdSet;
import com.prinorix.entity.AdZone;
import com.prinorix.manager.ContentManager;
import com.prinorix.network.connection.ConnectionType;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.ui.video.tv.TVVideoSuggestionActivity;
import com.prinorix.video.PlaybackActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.prinorix.AppHost.close;
import static com.prinorix.AppHost.nextStarted;
import static com.prinorix.AppHost.open;
import static com.prinorix.AppHost.playUntil;
import static com.prinorix.UserSteps.player;
import static com.prinorix.AppHost.press;
import static com.prinorix.UserSteps.pressTile;
import static com.prinorix.AppHost.requests;
import static com.prinorix.AppHost.step;
import static com.prinorix.UserSteps.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * instrumentedPackages lets Robolectric work inside ExoPlayer's package, whose player the episode
 * screen uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", shadows = {RealTimeAudioTrack.class, ParcelingInstrumentation.class},
        instrumentedPackages = "com.google.android.exoplayer2")
public class AdsTest {

    @Test
    public void preMidAndPostRollsPlayAroundTheEpisode() throws Exception {
        CODESMainActivity main = AppHost.launch(null);
        pressTile(main, "New Episodes", "Blast Off");
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        PlaybackActivity play = open(main, nextStarted(), PlaybackActivity.class);
        // The first get_ads request must name episode v1, the item behind the Blast Off tile.
        assertEquals("v1", requests("get_ads").get(0).get("id"));

        // Pre-roll: the static picture counts down its 5 seconds before the episode starts.
        Intent preRoll = nextStarted();
        AdsActivity ad = open(play, preRoll, AdsActivity.class);
        // The countdown reaching 4 shows the static ad's timer is running, and the null episode
        // player shows the episode waits for the pre-roll.
        playUntil(5, () -> "4".equals(countdown(ad)));
        assertNull(player(play));
        // The static ad ends on its own after its time and reports RESULT_COMPLETE.
        playUntil(6, ad::isFinishing);
        assertEquals(AdsActivity.RESULT_COMPLETE, shadowOf(ad).getResultCode());
        close(ad, play, preRoll);

        // Mid-roll at 10 s: the episode pauses for the video ad and goes on after it.
        SimpleExoPlayer player = player(play);
        Intent midRoll = nextStarted();
        // The episode is expected to be paused about 10.5 s in, give or take 600 ms, when the
        // mid-roll Intent appears.
        assertEquals(10500, player.getCurrentPosition(), 600);
        assertFalse(player.getPlayWhenReady());
        AdsActivity midAd = open(play, midRoll, AdsActivity.class);
        // The ad video runs 6 seconds, and the returned URI names the file the ad screen actually
        // played.
        assertEquals("http://127.0.0.1:8090/media/ad2.wav", watchVideoAd(midAd, 6));
        close(midAd, play, midRoll);
        // The same player must pass 12 s with play-when-ready back on, showing the episode resumed
        // where it paused.
        playUntil(5, () -> player(play).getCurrentPosition() > 12000);
        assertTrue(player(play).getPlayWhenReady());

        // Post-roll: the VAST document's media file plays, then the up-next screen follows.
        Intent postRoll = nextStarted();
        AdsActivity postAd = open(play, postRoll, AdsActivity.class);
        assertEquals("http://127.0.0.1:8090/media/ad3.wav", watchVideoAd(postAd, 5));
        close(postAd, play, postRoll);
        // Closing the post-roll leads straight to the up-next suggestions screen.
        assertEquals(TVVideoSuggestionActivity.class.getName(), nextStarted().getComponent().getClassName());

        List<String> watched = new ArrayList<>();
        // Each watched_full event's pingback_key begins with the ad's id before the first dash, so
        // the three events must be ad1, ad2 and ad3 in play order.
        for (Map<String, String> event : requests("register_ad_event")) {
            JSONObject parameters = new JSONObject(event.get("event_parameters"));
            assertEquals("watched_full", parameters.getString("event"));
            watched.add(parameters.getString("pingback_key").split("-")[0]);
        }
        assertEquals(Arrays.asList("ad1", "ad2", "ad3"), watched);
        // The VAST post-roll records a fill with success 1 and the media URL it chose.
        JSONObject fill = new JSONObject(requests("register_vast_fill").get(0).get("event_parameters"));
        assertEquals("1", fill.getString("success"));
        assertEquals("http://127.0.0.1:8090/media/ad3.wav", fill.getString("ad_url"));
        List<String> tracked = new ArrayList<>();
        // The server's received list records tracking hits; those tagged ad3 must include
        // impression, start, complete and close, in any order and possibly alongside others.
        for (JsonElement hit : UserSteps.server("GET", "/api/received").getAsJsonArray("received")) {
            JsonObject received = hit.getAsJsonObject();
            if (received.has("ad") && "ad3".equals(received.get("ad").getAsString())) tracked.add(received.get("event").getAsString());
        }
        assertTrue(tracked.toString(), tracked.containsAll(Arrays.asList("impression", "start", "complete", "close")));
    }

    @Test
    public void backOnAnAdCountsAnImpressionAndLeavesTheEpisode() throws Exception {
        CODESMainActivity main = AppHost.launch(null);
        pressTile(main, "New Episodes", "Comet Chase");
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        PlaybackActivity play = open(main, nextStarted(), PlaybackActivity.class);
        Intent preRoll = nextStarted();
        AdsActivity ad = open(play, preRoll, AdsActivity.class);
        // Back is pressed at countdown 3, part way through the pre-roll.
        playUntil(5, () -> "3".equals(countdown(ad)));
        press(ad, KeyEvent.KEYCODE_BACK);
        assertEquals(AdsActivity.RESULT_CANCEL, shadowOf(ad).getResultCode());
        close(ad, play, preRoll);
        // Cancelling the pre-roll closes the episode too, and exactly one ad event is sent: an
        // impression carrying episode id v3.
        assertTrue(play.isFinishing());
        JSONObject impression = new JSONObject(requests("register_ad_event").get(0).get("event_parameters"));
        assertEquals("impression", impression.getString("event"));
        assertEquals("v3", impression.getString("id"));
        assertEquals(1, requests("register_ad_event").size());
    }

    @Test
    public void aStaticAdWhosePictureFailsToLoadEndsAndTheEpisodePlays() {
        CODESMainActivity main = AppHost.launch(null);
        pressTile(main, "New Episodes", "Comet Chase");
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        PlaybackActivity play = open(main, nextStarted(), PlaybackActivity.class);
        Intent preRoll = nextStarted();
        // The ad zones travel in the Intent under param_list_ads, so changing the first ad's
        // picture URL before the activity opens makes it load a file the server lacks.
        List<AdZone> zones = preRoll.getParcelableArrayListExtra("param_list_ads");
        zones.get(0).getPackage().get(0).setUrl("http://127.0.0.1:8090/media/missing.gif");
        AdsActivity ad = open(play, preRoll, AdsActivity.class);
        // Despite the failed picture, the ad completes normally and the episode player is created
        // afterwards.
        playUntil(5, ad::isFinishing);
        assertEquals(AdsActivity.RESULT_COMPLETE, shadowOf(ad).getResultCode());
        close(ad, play, preRoll);
        playUntil(5, () -> player(play) != null);
    }

    @Test
    public void midRollsPlayOnceAtTheirSecondAndThePostRollAtTheEnd() {
        AppHost.launch(null);
        ContentManager ads = ContentManager.getInstance();
        List<String> heard = new ArrayList<>();
        ads.setCurrentContent(video("{\"type\":\"video\",\"id\":\"v1\"}"));
        ads.loadAds(new ScheduleListener(heard), true);
        // Waiting for the first callback means loading has finished; adsCheckAds is then expected
        // to report straight into heard during the loop.
        playUntil(5, () -> !heard.isEmpty());
        // One mid-roll is expected despite the repeated 10, and one post-roll and one final
        // completion despite the two -1 calls.
        for (int second : new int[]{0, 9, 10, 10, 11, -1, -1}) ads.adsCheckAds(second);
        assertEquals(Arrays.asList("pre [static]", "pre done", "mid [vid]", "post [vast]", "all done"), heard);

        // Items other than videos keep the pre-roll only.
        heard.clear();
        ads.loadAds(new ScheduleListener(heard), false);
        playUntil(5, () -> !heard.isEmpty());
        // Second 10 now brings no mid-roll; only the pre-roll, its completion and the final
        // completion are heard.
        for (int second : new int[]{0, 10}) ads.adsCheckAds(second);
        assertEquals(Arrays.asList("pre [static]", "pre done", "all done"), heard);
    }

    /** Hears the ad schedule's calls, naming the zones by type. */
    private static final class ScheduleListener implements ContentManager.AdsListener {
        private final List<String> heard;

        ScheduleListener(List<String> heard) {
            this.heard = heard;
        }

        /**
         * Renders the zone types as a list, such as [static] for one static zone, so the expected
         * strings compare the schedule by type.
         */
        private String zones(List<AdZone> zones) {
            List<String> types = new ArrayList<>();
            for (AdZone zone : zones) types.add(zone.getType());
            return types.toString();
        }

        /**
         * The non-schedule callbacks are recorded too, so any stray call would break the expected
         * lists.
         */
        @Override public void adsWillShowPreRollAds(Boolean fromObject, List<AdZone> zones) { heard.add("pre " + zones(zones)); }
        @Override public void adsDidCompletePreRoll() { heard.add("pre done"); }
        @Override public void adsWillShowMidRollAds(List<AdZone> zones) { heard.add("mid " + zones(zones)); }
        @Override public void adsWillShowPostRollAds(List<AdZone> zones) { heard.add("post " + zones(zones)); }
        @Override public void adsAllAdsCompleted() { heard.add("all done"); }
        @Override public void adsDidCancelAdShowing() { heard.add("cancel"); }
        @Override public void adsDidClickAd(Intent data) { heard.add("click"); }
        @Override public void adsDidCompleteAdShowing() { heard.add("ad done"); }
    }

    @Test
    public void theVastMediaFileIsTheBestBitrateTheConnectionAllows() throws Exception {
        AppHost.launch(null);
        ContentManager ads = ContentManager.getInstance();
        AdSet served = servedAds();
        List<String> shown = new ArrayList<>();
        ads.setCurrentContent(video("{\"type\":\"video\",\"id\":\"v1\"}"));
        List<Ad> vastPackage = served.getAdRolls().getPostRoll().get(0).getPackage();
        // The post-roll package's VAST first yields ad3.wav; each checked URL is removed so later
        // checks start from an empty list.
        ads.loadVASTAdForPackage(vastPackage, ad -> shown.add(ad == null ? null : ad.getUrl()));
        playUntil(5, () -> !shown.isEmpty());
        assertEquals("http://127.0.0.1:8090/media/ad3.wav", shown.remove(0));

        // A wrapper is followed to the VAST it names, and its impressions are kept with that ad's.
        ads.setCurrentVAST(null);
        // The wrapper points at the package's own VAST URL, so following it yields ad3.wav again.
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper><VASTAdTagURI><![CDATA[ "
                + vastPackage.get(0).getVASTUrl() + " ]]></VASTAdTagURI><Impression>http://127.0.0.1/wrapper-seen</Impression></Wrapper></Ad></VAST>");
        playUntil(5, () -> !shown.isEmpty());
        assertEquals("http://127.0.0.1:8090/media/ad3.wav", shown.remove(0));
        List<String> impressions = ads.getCurrentVAST().mImpressionURLs;
        // Two impressions are expected: the wrapper's own plus the one from the VAST it led to.
        assertTrue(impressions.toString(), impressions.contains("http://127.0.0.1/wrapper-seen") && impressions.size() == 2);

        // On the mobile connection, three MP4s at 3000, 2000 and 1200 are expected to give c.mp4,
        // the 1200 one.
        String three = vast(mp4(3000, "a"), mp4(2000, "b"), mp4(1200, "c"));
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, three);
        // With a streaming m3u8 beside the 1200 MP4, the expected pick is the m3u8.
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, vast(mp4(1200, "c"),
                "<MediaFile delivery=\"streaming\" type=\"application/x-mpegurl\" width=\"640\" height=\"360\">http://127.0.0.1:8090/media/m.m3u8</MediaFile>"));
        // After switching to wifi, the same three files are expected to give b.mp4 at 2000, and a
        // lone 3000 file gives a.mp4.
        useWifi();
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, three);
        // Of several ads only the first is read.
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, vast(mp4(3000, "a")).replace("</VAST>", "<Ad id=\"b\"><InLine/></Ad></VAST>"));
        // An unreadable VAST shows none; so do one with no file within any limit, and one without an ad.
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, "<VAST version=\"2.0\"><Ad");
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, vast(mp4(6000, "d")));
        // Loading the package again through the manager's current listener adds ad3.wav as the
        // seventh entry.
        ads.loadVASTAdForPackage(vastPackage, ads.getVASTListener());
        // Waiting for that entry keeps the asynchronous package load ahead of the empty VAST,
        // whose null comes last.
        playUntil(5, () -> shown.size() == 7);
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, "<VAST version=\"2.0\"></VAST>");
        assertEquals(Arrays.asList("http://127.0.0.1:8090/media/c.mp4", "http://127.0.0.1:8090/media/m.m3u8",
                "http://127.0.0.1:8090/media/b.mp4", "http://127.0.0.1:8090/media/a.mp4", null, null,
                "http://127.0.0.1:8090/media/ad3.wav", null), shown);
        // Fill reports are sent asynchronously, so the test waits for all nine before reading
        // their success flags in order.
        playUntil(2, () -> requests("register_vast_fill").size() == 9);
        List<String> fills = new ArrayList<>();
        for (Map<String, String> fill : requests("register_vast_fill")) fills.add(new JSONObject(fill.get("event_parameters")).optString("success"));
        assertEquals(Arrays.asList("1", "1", "1", "1", "1", "1", "0", "1", "0"), fills);
    }

    @Test
    public void aVastDurationWithMillisecondsStillShowsTheAd() {
        AppHost.launch(null);
        ContentManager ads = ContentManager.getInstance();
        AdSet served = servedAds();
        List<Ad> shown = new ArrayList<>();
        ads.setCurrentContent(video("{\"type\":\"video\",\"id\":\"v1\"}"));
        ads.loadVASTAdForPackage(served.getAdRolls().getPostRoll().get(0).getPackage(), shown::add);
        playUntil(5, () -> !shown.isEmpty());
        // A duration of 00:00:05.500 must still parse, giving 5 whole seconds; entry 1 is this
        // answer because entry 0 came from the package load.
        ads.generalRequestSuccess(ContentManager.REQUEST_CODE_VAST_REQUEST, vast(mp4(1200, "c")).replace("00:00:05", "00:00:05.500"));
        assertEquals(5, shown.get(1).getDuration());
    }

    @Test
    public void aVideoAdPausedAndResumedFinishesOnce() throws Exception {
        CODESMainActivity main = AppHost.launch(null);
        AdSet served = servedAds();
        AdsActivity.startWith(main, 1, video("{\"type\":\"video\",\"id\":\"v1\"}"), new ArrayList<>(served.getAdRolls().getMidRoll()));
        AdsActivity ad = open(main, nextStarted(), AdsActivity.class);

        // The player prepares, the screen pauses and resumes, and the player prepares again.
        playUntil(10, () -> ad.findViewById(R.id.adsVideoView) != null
                && shadowOf((VideoView) ad.findViewById(R.id.adsVideoView)).getOnPreparedListener() != null);
        // The prepared callback fires here and again inside watchVideoAd, so the ad is prepared
        // twice around the pause and resume.
        shadowOf((VideoView) ad.findViewById(R.id.adsVideoView)).getOnPreparedListener().onPrepared(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(ad);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(ad);
        AppHost.idle();
        watchVideoAd(ad, 6);
        // A second polling thread would end within its 250 ms of real time.
        for (int i = 0; i < 100; i++) AppHost.idle();
        // A single register_ad_event shows the ad reported its end once even though it was
        // prepared twice.
        assertEquals(1, requests("register_ad_event").size());
    }

    /** The ad set that the server gives for episode v1. */
    private static AdSet servedAds() {
        // The API answers through a callback, so the result is carried out in an AtomicReference
        // and polled for up to 5 s; a DataRequestException becomes an AssertionError.
        AtomicReference<AdSet> served = new AtomicReference<>();
        App.graph().apiClient().getAds("v1", response -> {
            try {
                served.set(response.getData());
            } catch (DataRequestException e) {
                throw new AssertionError(e);
            }
        });
        playUntil(5, () -> served.get() != null);
        return served.get();
    }

    private static String mp4(int bitrate, String name) {
        // A progressive MP4 MediaFile at the given bitrate, pointing at name.mp4 on the test
        // server.
        return "<MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"" + bitrate
                + "\" width=\"640\" height=\"360\">http://127.0.0.1:8090/media/" + name + ".mp4</MediaFile>";
    }

    private static String vast(String... mediaFiles) {
        // A minimal VAST 2.0 inline ad with a 5-second duration around the given media files; the
        // milliseconds test edits that duration string.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad id=\"t\"><InLine><AdSystem>t</AdSystem>"
                + "<AdTitle>t</AdTitle><Creatives><Creative><Linear><Duration>00:00:05</Duration><MediaFiles>"
                + String.join("", mediaFiles) + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** The device moves from the mobile network to wifi. */
    private static void useWifi() {
        // The shadow makes wifi the active network, the broadcast lets the app's monitor notice,
        // and step runs the queued work before the check.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        step();
        assertEquals(ConnectionType.WIFI, App.graph().connectivityMonitor().getCurrentConnection());
    }

    private static String countdown(AdsActivity ad) {
        // The remaining seconds shown by the static ad.
        return ((TextView) ad.findViewById(R.id.txtTimeAds)).getText().toString();
    }

    /** Plays the ad's video as the device's player would, to its end, and returns what it played. */
    private static String watchVideoAd(AdsActivity ad, int seconds) {
        // The ad loads asynchronously, so this waits until the screen has built its VideoView and
        // set a prepared listener.
        playUntil(10, () -> ad.findViewById(R.id.adsVideoView) != null
                && shadowOf((VideoView) ad.findViewById(R.id.adsVideoView)).getOnPreparedListener() != null);
        VideoView video = ad.findViewById(R.id.adsVideoView);
        ShadowVideoView device = shadowOf(video);
        // The shadow plays no real media, so the test sets the duration and fires onPrepared
        // itself.
        device.setDuration(seconds * 1000);
        device.getOnPreparedListener().onPrepared(null);
        video.start();
        // Seeking in 500 ms steps with idling in between lets the ad screen see playback advance;
        // 6 seconds gives 13 positions, from 0 to 6000.
        for (int ms = 0; ms <= seconds * 1000; ms += 500) {
            video.seekTo(ms);
            AppHost.idle();
        }
        AppHost.waitUntil(ad::isFinishing);
        assertEquals(AdsActivity.RESULT_COMPLETE, shadowOf(ad).getResultCode());
        // The URI the VideoView was given, which is the ad file that played.
        return device.getVideoURIString();
    }
}
