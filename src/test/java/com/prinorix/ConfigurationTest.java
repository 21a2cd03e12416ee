/*
 * Tests how `::key::` references get resolved. A plist is loaded through PlistHelper's private
 * loadDictionary by reflection, and its references resolve from string resources, from its own
 * constants and theme, and from the device's thumbnail size. An unknown reference in a text field
 * becomes its bare name, while one in a number field makes the load throw
 * IllegalArgumentException. Server JSON parsed into InitialConfiguration resolves the same kind of
 * reference when preprocess runs, taking constants and theme from ConfigurationManager rather than
 * from this plist.
 */
package com.prinorix;

import android.app.Application;
import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.prinorix.device.DeviceInfo;
import com.prinorix.entity.InitialConfiguration;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.AppConfiguration;
import com.prinorix.manager.configuration.PlistHelper;
import com.prinorix.manager.configuration.Request;
import com.prinorix.network.parser.GsonFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** `::key::` references of the settings plists and of the server's configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class ConfigurationTest {

    /**
     * References here cross sections: the theme's app_color points at the constants' brand_color,
     * and the constants' cast_enabled points at the theme's boolean feature_on. In the search
     * parameters, max points at search_max (7), image_width at content_thumb_width, and key at the
     * unknown name nope.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>name</key><string>::app_name::</string>"
            + "<key>constants</key><dict><key>search_max</key><integer>7</integer><key>brand_color</key><string>#112233</string>"
            + "<key>cast_enabled</key><string>::feature_on::</string></dict>"
            + "<key>theme</key><dict><key>app_color</key><string>::brand_color::</string><key>feature_on</key><true/></dict>"
            + "<key>configuration</key><dict><key>requests</key><dict><key>search</key><dict><key>endpoint</key><string>api/search</string>"
            + "<key>method</key><string>GET</string><key>parameters</key><dict><key>max</key><string>::search_max::</string>"
            + "<key>image_width</key><string>::content_thumb_width::</string><key>key</key><string>::nope::</string></dict></dict></dict></dict>"
            + "</dict></plist>";

    @Test
    public void plistReferencesResolveFromStringsConstantsAndThemeAndAnUnknownOneAsTheCodeSays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfiguration config = load(app, PLIST);
        // ::app_name:: resolves from the string resource of the same name.
        assertEquals(app.getString(R.string.app_name), config.getName());
        assertEquals("#112233", config.getTheme().getAppColor());
        // The resolved reference to a true boolean is read as true.
        assertTrue(config.getConstants().getCastEnabled());
        Map<String, String> parameters = config.getConfiguration().getRequests().get("search").getParameters();
        assertEquals("7", parameters.get("max"));
        // content_thumb_width is not in the plist, and it resolves to the device's thumbnail size.
        assertEquals(String.valueOf(new DeviceInfo(app).getThumbnailSize()), parameters.get("image_width"));
        assertEquals("an unknown reference becomes its bare name", "nope", parameters.get("key"));
        try {
            // This replacement makes search_max a string holding an unknown reference, so the
            // integer field searchMax gets the text "nope".
            load(app, PLIST.replace("<integer>7</integer>", "<string>::nope::</string>"));
            fail("an unknown reference in a number field");
        } catch (IllegalArgumentException e) {
            // The message names the Java field, searchMax, rather than the plist key, search_max.
            assertEquals("field searchMax has wrong type", e.getMessage());
        }
    }

    @Test
    public void theServersRequestsResolveTheirReferencesFromThemeConstantsAndStrings() {
        InitialConfiguration answer = GsonFactory.createGson().fromJson("{\"requests\":{\"search\":{\"endpoint\":\"api/search\","
                + "\"method\":\"GET\",\"title\":\"::app_name::\",\"parameters\":{\"max\":\"::search_max::\",\"color\":\"::app_color::\","
                + "\"key\":\"::nope::\"}}}}", InitialConfiguration.class);
        // References stay unresolved until preprocess runs, so it has to come before any read.
        answer.preprocess();
        Request search = answer.requests.get("search");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), search.getTitle());
        Map<String, String> parameters = search.getParameters();
        // Expected values come from ConfigurationManager's current constants and theme, not from
        // the plist above.
        assertEquals(String.valueOf(ConfigurationManager.getConstants().getSearchMax()), parameters.get("max"));
        assertEquals(ConfigurationManager.getTheme().getAppColor(), parameters.get("color"));
        assertEquals("nope", parameters.get("key"));
    }

    /** PlistHelper's own loading of a root dictionary, as it does for each asset plist. */
    private static AppConfiguration load(Context context, String plist) throws Exception {
        AppConfiguration config = new AppConfiguration();
        // This is looked up by name and by its exact parameter types, so renaming the private
        // method or changing its signature breaks the test.
        Method load = PlistHelper.class.getDeclaredMethod("loadDictionary", Context.class, NSDictionary.class, AppConfiguration.class);
        load.setAccessible(true);
        try {
            load.invoke(new PlistHelper(), context, PropertyListParser.parse(plist.getBytes(UTF_8)), config);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so that callers catch the IllegalArgumentException itself
            // instead of the reflection wrapper.
            throw (Exception) e.getCause();
        }
        return config;
    }
}
