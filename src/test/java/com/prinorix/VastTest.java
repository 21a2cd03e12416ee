package com.prinorix;

import com.prinorix.app.App;
import com.prinorix.entity.Ad;
import com.prinorix.entity.AdSet;
import com.prinorix.manager.ContentManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.connection.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.prinorix.manager.ContentManager.REQUEST_CODE_VAST_REQUEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ContentManager's walk of VAST answers (read through helpers.json.XML), without the ads screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class VastTest {

    private final List<Ad> shown = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void vastAnswersLeadToTheAdTheyDescribeOrToNone() {
        AppHost.launch(null);
        AtomicReference<ResponseContainer<AdSet>> ads = new AtomicReference<>();
        App.graph().apiClient().getAds("v1", ads::set);
        AppHost.waitUntil(() -> ads.get() != null);
        List<Ad> vastPackage = data(ads.get()).getAdRolls().getPostRoll().get(0).getPackage();
        String vastUrl = vastPackage.get(0).getVASTUrl();
        ContentManager manager = ContentManager.getInstance();

        manager.loadVASTAdForPackage(vastPackage, shown::add);
        AppHost.waitUntil(() -> shown.size() == 1);
        Ad ad = shown.get(0);
        assertTrue(ad.getUrl(), ad.getUrl().endsWith("/media/ad3.wav"));
        assertEquals(5, ad.getDuration());
        assertEquals(640, ad.getWidth());
        assertEquals(360, ad.getHeight());
        assertEquals("nav://about", ad.getClickUrl());
        assertEquals(vastPackage.get(0).getPingBackKey(), ad.getPingBackKey());

        manager.setCurrentVAST(null);
        manager.generalRequestSuccess(REQUEST_CODE_VAST_REQUEST, "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper><AdSystem>w</AdSystem>"
                + "<VASTAdTagURI><![CDATA[ " + vastUrl + " ]]></VASTAdTagURI><Impression>http://127.0.0.1/wrapper-seen</Impression></Wrapper></Ad></VAST>");
        AppHost.waitUntil(() -> shown.size() == 2);
        assertTrue(shown.get(1).getUrl().endsWith("/media/ad3.wav"));
        List<String> impressions = manager.getCurrentVAST().mImpressionURLs;
        assertTrue(impressions.toString(), impressions.contains("http://127.0.0.1/wrapper-seen") && impressions.size() == 2);

        manager.generalRequestSuccess(REQUEST_CODE_VAST_REQUEST, "<?xml version=\"1.0\"?><VAST version=\"3.0\"><Ad id=\"a\"><InLine>"
                + "<Impression>one</Impression><Impression>two</Impression><Creatives><Creative><Linear><Duration>00:00:12</Duration>"
                + "<VideoClicks><ClickThrough>show://s2</ClickThrough></VideoClicks><MediaFiles>"
                + media("video/webm", 900) + media("video/mp4", 1200) + media("video/mp4", 2000) + media("video/mp4", 3000)
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad><Ad id=\"b\"><InLine/></Ad></VAST>");
        assertEquals(3, shown.size());
        boolean cellular = App.graph().connectivityMonitor().getCurrentConnection() == ConnectionType.CELLULAR;
        assertEquals("the best mp4 within the connection's bitrate", "http://127.0.0.1/m" + (cellular ? 1200 : 2000) + ".mp4", shown.get(2).getUrl());
        assertEquals(12, shown.get(2).getDuration());
        assertEquals("show://s2", shown.get(2).getClickUrl());

        manager.generalRequestSuccess(REQUEST_CODE_VAST_REQUEST, "<VAST version=\"2.0\"><Ad");
        manager.generalRequestSuccess(REQUEST_CODE_VAST_REQUEST, "<VAST version=\"2.0\"></VAST>");
        assertEquals("an unreadable VAST and one without an ad show none", 5, shown.size());
        assertNull(shown.get(3));
        assertNull(shown.get(4));
    }

    private static String media(String type, int bitrate) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" bitrate=\"" + bitrate + "\" width=\"320\" height=\"180\">"
                + "<![CDATA[http://127.0.0.1/m" + bitrate + "." + type.substring(6) + "]]></MediaFile>";
    }

    private static <T> T data(ResponseContainer<T> container) {
        try {
            return container.getData();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
