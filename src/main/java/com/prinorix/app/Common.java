/*
 * Holds app-wide build switches, structure names and debug toggles, plus static helpers for device
 * class, parental control and text formatting. The final flags are fixed at build time. DEBUG_API,
 * the other DEBUG_ fields, DISABLE_ADS and MAX_ROWS are plain static fields that any caller can
 * change at runtime. The helpers keep no state of their own and read it from the system Resources,
 * SharedPreffUtils or the App singleton.
 */
package com.prinorix.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.utils.SharedPreffUtils;
import com.google.android.exoplayer2.C;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Common {

	public static final String DRM_TEST_VIDEO_URL = "https://storage.googleapis.com/wvmedia/cenc/h264/tears/tears_hd.mpd";
    public final static String DRM_TEST_LICENCE_URL = "https://proxy.uat.widevine.com/proxy?provider=widevine_test";

	public static final boolean IS_ENABLED_AUTO_UPDATE = true;

	public static final boolean IS_4K_DEMO = false;

	public static final boolean IS_DRM_TEST_ENABLED = false;
	public static final Boolean IS_USE_RRGGBBAA_COLOR_SCHEME = true;

	public static final boolean IS_ENABLED_HIRES = false;

    public static final boolean IS_DISABLED_PUSH_NOTIFICATION = false;
    public static final boolean IS_DISABLED_CASTING = false;

    /**
	 * This flag is used to load 360 videos from test stream
	 */
	public static final boolean IS_ENABLED_360_TEST_VIDEOS = false;
	public static final float GYRO_STEP = 10.0f;

	public static final float DEFAULT_ASPECT_RATIO = 16.0f / 9.0f;

	public static final boolean IS_ENABLED_BLUR = false;

	public static final String APP_STRUCTURE_SINGLE = "APP_STRUCTURE_SINGLE";
	public static final String APP_STRUCTURE_TABBED = "APP_STRUCTURE_TABBED";
	public static final String APP_STRUCTURE_MENU = "APP_STRUCTURE_MENU";
	public static final String APP_STRUCTURE_TV = "APP_STRUCTURE_TV";

    public static final boolean IS_SMART_WATCH_ENABLED = false;

    public static final boolean IS_ENABLED_CONTINUOUS_LOOP = false;
	public static final boolean IS_ENABLED_MINIMAL_REGISTRATION = false;

	/**
	 * GcmIntentService logs incoming message and redirect values only when this is above 0.
	 */
	public static int DEBUG_API = 0;
	public static int DEBUG_SERVER = 0;

	public static boolean DEBUG_RADIO = false;
	public static boolean DEBUG_ADS = false;

	public static boolean DEBUG_FEATURED_SLIDER_ROW = false;

	public static boolean DEBUG_VAST = false;
	public static String DEBUG_VAST_URL = "https://search.spotxchange.com/vast/2.0/CHANNEL_ID?VPI=MP4&app[name]="+ "SampleApp"
			+"&app[domain]=" + "sampleapp.example"
			+"&app[bundle]=" + "com.example.sampleapp"
			+"&cb="
			+ "1502234788151";

	public static boolean DISABLE_ADS = false;

	/* 30 minutes */
	public static final long REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(30);
	public static final String PARTNER_NAME = "Android";

	public static int MAX_ROWS = 15;

	/*exo player*/
    public static final boolean IS_VIDEO_DEBUG_ENABLED = false;
	public static final boolean IS_DISABLE_UPGRADE = false;
	public static final boolean IS_DISABLED_ALL_EXTERNAL_LINK = false;

	public static final UUID DRM_TEST_LICENCE = C.WIDEVINE_UUID;

	/**
	 * Computed once at class load: 6 columns on large or xlarge screens, 3 otherwise.
	 */
	public static final int AVATAR_SPAN_COUNT = isLandscapeOrientation() ? 6 : 3;

	/**
	 * Goes by screen size, not rotation: the masked size bits are compared with
	 * SCREENLAYOUT_SIZE_LARGE, so large and xlarge screens return true in either orientation.
	 */
	public static boolean isLandscapeOrientation() {
		return (Resources.getSystem().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// The app is built with the TV structure
	public static boolean isTV(){
		return APP_STRUCTURE_TV.equals(APP_STRUCTURE_TV);
	}

	public static String deviceType() {
		return isTV() ? "tv" : isLandscapeOrientation() ? "tablet" : "handset";
	}

    /**
     * With parental control off, everything passes; with it on, only non-null content that is not
     * flagged age-restricted passes.
     */
    public static boolean isAllowedByParentControl(@Nullable CODESContentObject content) {
        return !SharedPreffUtils.isEnabledParentalControl() || (content != null && !content.getAgeRestricted());
    }

	/**
	 * Matches every character except the thin ones (iIl1.,'),
	 * thin characters count as 1/2 of the other character widths
	 */
	private static final String nonThin = "[^iIl1\\.,']";

	/**
	 * Length of string considering thin characters
	 */
	private static int textWidth(String str) {
		// The thin characters are what remains after the regex strips the rest, and half their
		// count, rounded down, is subtracted. Example: "iil" has length 3 and 3 thin characters,
		// so its width is 3 - 1 = 2.
		return str.length() - (str.replaceAll(nonThin, "").length() / 2);
	}

	/**
	 * Truncates string by phrase
	 * @param str - source string
	 * @param widthLimit - count width of text by thin characters
	 * @return truncated string
	 */
	public static String truncateString(String str, int widthLimit) {
		// Cuts at a word boundary. It starts from the last space that leaves room for the
		// ellipsis, then moves forward a word at a time while the text up to the next space plus
		// "..." stays under widthLimit.
		if (textWidth(str) > widthLimit) {
			int endIndex = str.lastIndexOf(' ', widthLimit - 3);
			// With no space early enough, the string is cut hard at widthLimit - 3; a limit under
			// 3 makes that index negative and substring throws.
			if(endIndex == -1) {
				return str.substring(0, widthLimit - 3) + "...";
			}
			int newEndIndex = endIndex;
			do {
				endIndex = newEndIndex;
				newEndIndex = str.indexOf(' ', endIndex + 1);
				if(newEndIndex == -1) {
					newEndIndex = str.length();
				}
			} while(textWidth( str.substring(0, newEndIndex) + "..." ) < widthLimit);
			// Example: "aa bb cc dd" (width 11) with limit 9. The last space at or before index 6
			// is at 5, and the next is at 8. "aa bb cc..." has width 11, which is not under 9, so
			// the result is "aa bb...".
			return str.substring(0, endIndex) + "...";
		}
		return str;
	}

	/**
	 * Joins each object's "name" with ", ", skipping objects without one. The delimiter is added
	 * only after something has been written, so no leading comma appears. A non-object element
	 * makes the cast throw.
	 */
	public static String nameArrayToCommaString(JSONArray array){
		String commaString = "";
		for (int i = 0; i < array.length(); i++) {
			String delimiter = "";
			if (!commaString.isEmpty()) {
				delimiter = ", ";
			}
			JSONObject obj = ((JSONObject) array.get(i));
			if (obj.has("name")){
				commaString += delimiter + obj.get("name");
			}
		}

		return commaString;
	}

	private static final List<String> listAllowedByParentControlCategory = Arrays.asList("Educational", "Preschool");


	public static boolean isSupport4K() {
		return App.getInstance().isUHD();
	}
}
