/*
 * Collects the string keys of API request parameters, along with a nested set of extra keys and a
 * nested set of common values that includes a boolean-to-int helper. RequestPrototype writes its
 * default parameters under several of these keys: version, device and screen details, platform,
 * partner, connection, language, the auth token and, on 4K-capable devices, resolution limits. It
 * then overlays the source request's own parameters, so when a request also supplies one of these
 * keys, the request's value wins. All keys end up as entries in one string map, which becomes
 * either query parameters or a form body.
 */
package com.prinorix.network.request;

/**
 * A list of API request parameters
 *
 */
public class RequestParameters {

    public static final String ADDITIONAL_PAYMENT_OPTIONS = "addl_pmt_opts";
    public static final String ADD_MESSAGES = "add_messages";
    public static final String AD_URL = "ad_url";
    /**
     * Sent only when App.getInstance().getToken() is non-empty; a null or empty token leaves this
     * key out of the map entirely.
     */
    public static final String AUTH_TOKEN = "auth_token";
    public static final String AVATAR = "avatar";
    public static final String CATEGORY = "category";
    public static final String CONNECTION = "connection";
    public static final String CONTEXT = "context";
    /**
     * Several keys differ from their constant names (userdateofbirth, usernameemail, screenname,
     * force_cat, max_res, r_id); the value, not the name, is what is sent.
     */
    public static final String DATE_OF_BIRTH = "userdateofbirth";
    public static final String DELIVERY_FORMAT = "delivery_format";
    public static final String DESCRIPTION = "description";
    public static final String DEVICE_HEIGHT = "device_height";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_IFA = "device_ifa";
    public static final String DEVICE_MANUFACTURER = "device_manufacturer";
    public static final String DEVICE_MODEL = "device_model";
    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_WIDTH = "device_width";
    public static final String DURATION = "duration";
    public static final String EMAIL = "email";
    public static final String ESTIMATED_AVERAGE_BITRATE = "estimated_average_bitrate";
    public static final String ESTIMATED_BANDWIDTH = "estimated_bandwidth";
    public static final String ESTIMATED_DOWNLOADED_DURATION = "estimated_downloaded_duration";
    public static final String EVENT = "event";
    public static final String EVENT_PARAMETERS = "event_parameters";
    public static final String FILTER = "filter";
    public static final String FORCE_AD_PROVIDER_ENABLED = "force_ad_provider_enabled";
    public static final String FORCE_CATEGORY = "force_cat";
    public static final String FORCE_REGISTRATION = "force_registration";
    public static final String FORM = "form";
    /**
     * Unlike the neighbouring keys, this constant holds a parameter value, mp3, rather than a
     * parameter name.
     */
    public static final String FORMAT_MP3 = "mp3";
    public static final String GET_RELATED_OBJECTS = "getrelatedobjects";
    public static final String GROUP_BY = "group_by";
    public static final String GROUP_FILTER = "group_filter";
    public static final String ID = "id";
    public static final String IMAGE_HEIGHT = "image_height";
    public static final String IMAGE_WIDTH = "image_width";
    public static final String KEY = "key";
    public static final String LANGUAGE = "language";
    public static final String MAX_BITRATE = "max_bitrate";
    /**
     * RequestPrototype sets this key to 2160, MAX_BITRATE to 9000 and H265 to 1 only when
     * Common.isSupport4K() returns true; otherwise these three keys are absent unless the source
     * request supplies them.
     */
    public static final String MAX_RESOLUTION = "max_res";
    public static final String MDN = "mdn";
    public static final String MESSAGE_BODY = "message_body";
    public static final String MODEL = "model";
    public static final String NAME = "name";
    public static final String H265 = "h265";
    public static final String PARENT_ID = "parent_id";
    public static final String PARENT_NAME = "parent_name";
    public static final String PARENT_TYPE = "parent_type";
    public static final String PARTNER = "partner";
    public static final String PASSWORD = "password";
    public static final String PINGBACK_KEY = "pingback_key";
    public static final String PLATFORM = "platform";
    public static final String PRODUCTS = "products";
    public static final String PROVIDER = "provider";
    public static final String REGISTRATION_EMAIL = "usernameemail";
    public static final String RELATED_ID = "r_id";
    public static final String RELATED_IMAGE_FORMAT = "r_image_format";
    public static final String RELATED_IMAGE_WIDTH = "r_image_width";
    public static final String RELATED_MAX = "r_max";
    public static final String RELATED_OBJECT_RELATION = "r_object_relation";
    public static final String RELATED_PARENT_ID = "r_parent_id";
    public static final String RELATED_PARENT_TYPE = "r_parent_type";
    public static final String SCREEN_NAME = "screenname";
    public static final String SECONDS = "seconds";
    public static final String SECONDS_PLAYED = "seconds_played";
    public static final String SECONDS_WATCHED = "seconds_watched";
    public static final String SERVICE = "service";
    public static final String SKIP = "skip";
    public static final String START_INDEX = "start";
    public static final String STATION_ID = "station_id";
    public static final String SUCCESS = "success";
    public static final String SUPPORTS_VAST_URL = "supports_vast_url";
    public static final String TOKEN = "token";
    public static final String TRACK_ID = "track_id";
    public static final String TYPE = "type";
    public static final String USERNAME = "username";
    public static final String VERSION = "version";
    public static final String VIDEO_ENCODING = "video_encoding";
    public static final String VIDEO_TYPE = "video_type";

    // extended parameters
    public static class ExtendedParameters {
        public static final String FILE_NAME = "file_name";
        public static final String MIME_TYPE = "mime_type";
        /**
         * This is the same string as the top-level NAME, so both write to the same key, and
         * putting both into one parameter map keeps only the later value.
         */
        public static final String NAME = "name";
    }

    // common parameter values
    public static class Values {
        /**
         * INT_TRUE and INT_FALSE match what booleanAsInt returns, so flags can be sent as 1 or 0
         * either way; putParameter turns them into the strings "1" and "0".
         */
        public static final int INT_TRUE = 1;
        public static final int INT_FALSE = 0;
        public static final String FORM_FEEDBACK = "feedback";
        public static final String CATEGORY_ALL = "all";
        /**
         * Shares the value 1 with INT_TRUE, but it is a separate constant for the ADD_MESSAGES
         * default.
         */
        public static final int ADD_MESSAGES_DEFAULT = 1;

        /**
         * Converts a Java boolean to an integer
         * @param input boolean
         * @return 0 or 1
         */
        public static int booleanAsInt(boolean input) {
            // Maps true to 1 and false to 0; there is no null case because the parameter is a
            // primitive boolean.
            return input ? 1 : 0;
        }
    }
}
