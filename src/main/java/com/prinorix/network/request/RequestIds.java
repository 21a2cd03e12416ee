/*
 * Holds the string identifiers of the program's API requests as constants, one per operation, so
 * callers share a single spelling of each. The class has no state or behaviour and cannot be
 * instantiated, and every member is a compile-time String constant.
 */
package com.prinorix.network.request;

public final class RequestIds {

    /**
     * Private so the class serves only as a namespace for its constants and no instances are ever
     * created.
     */
    private RequestIds() {

    }

    /**
     * The constant name and its value differ here (APP_UPDATE against get_app_versions); the value
     * is the identifier itself, so any lookup by identifier must compare against the value, not
     * the name.
     */
    public static final String APP_UPDATE = "get_app_versions";
    public static final String ASSETS_COLLECTION = "assets_collection";
    public static final String ASSETS_PLAYLIST = "assets_playlist";
    public static final String ASSETS_SHOW = "assets_show";
    public static final String FAVORITES_ADD = "favorites_add";
    public static final String FAVORITES_DELETE = "favorites_delete";
    public static final String FINISH_VIEW = "finish_view";
    public static final String FORM_GET_HANDLER = "form_get_handler";
    public static final String FORM_POST_HANDLER = "form_post_handler";
    public static final String GET_ADS = "get_ads";
    /**
     * Three view counters exist, each with its own identifier: the general INCREMENT_VIEWS plus
     * separate book and game variants.
     */
    public static final String INCREMENT_BOOK_VIEWS = "increment_book_views";
    public static final String INCREMENT_GAME_VIEWS = "increment_game_views";
    public static final String INCREMENT_VIEWS = "increment_views";
    public static final String LOGIN = "login";
    public static final String MESSAGES = "messages";
    public static final String PERMISSION_UPLOAD = "permission_upload";
    public static final String PLAYLISTS = "playlists";
    public static final String PLAYLISTS_ADD = "playlists_add";
    public static final String PLAYLISTS_DELETE = "playlists_delete";
    public static final String PLAYLIST_NEXT = "playlist_next";
    public static final String PLAYLIST_PREVIOUS = "playlist_previous";
    public static final String PROFILE_AVATARS = "profile_avatars";
    public static final String PROFILE_NAMES = "profile_names";
    public static final String PROFILE_UPDATE = "profile_update";
    public static final String RADIO_ADVANCE = "radio_advance";
    public static final String RADIO_LIKE = "radio_like";
    public static final String RADIO_PLAY = "radio_play";
    public static final String REGISTER = "register";
    public static final String REGISTER_AD_EVENT = "register_ad_event";
    public static final String REGISTER_PUSH_DEVICE = "register_push_device";
    public static final String REGISTER_VAST_FILL = "register_vast_fill";
    public static final String SEARCH = "search";
    public static final String SEARCH_BOOK = "search_book";
    public static final String SEARCH_EPISODE = "search_episode";
    public static final String SEARCH_GAME = "search_game";
    public static final String SEARCH_SHOW = "search_show";
    public static final String SEARCH_STATION = "search_station";
    /**
     * As with APP_UPDATE, the value share_this_app does not echo the constant name, and the same
     * holds for UPGRADE_TO_PREMIUM with premium_upgrade.
     */
    public static final String SHARE_APP = "share_this_app";
    public static final String UPGRADE_TO_PREMIUM = "premium_upgrade";
    public static final String UPLOAD_USER_VIDEO = "upload_user_video";
    public static final String VIDEO_JUMP = "video_jump";
    public static final String VIDEO_NEXT = "video_next";
    public static final String VIDEO_PREVIOUS = "video_previous";

}
