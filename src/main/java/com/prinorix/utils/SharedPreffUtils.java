/*
 * Persists settings, account data, push registration, update state and message configuration in
 * four private SharedPreferences files, all obtained from the App singleton. Most settings live in
 * the main file through the loadPrefs and savePrefs overloads. Several flags are stored as the
 * text "YES" or "NO" and read by comparing with "YES", so a missing or different value reads as
 * false. Every write uses apply(), which updates the in-memory values at once and writes to disk
 * asynchronously. The message configuration maps are stored as JSON through a shared Gson
 * instance.
 */
package com.prinorix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SharedPreffUtils {
    private static final String PREFS_NAME = "TG";
    private static final String UPDATE_PREFS_NAME = "Update";
    /**
     * Names the file that holds both message configuration JSON maps, separate from the main
     * settings file.
     */
    private static final String PREF_MESSAGES_CONFIG = "pref_config";
    private static final String GCM_PREFS_NAME = "GCM";

    private static final String P_CONTEXT_MESSAGE_CONFIGURATION = "context_config";
    private static final String P_MESSAGE_CONFIGURATION = "config";

    private static final String P_PARENT_EMAIL_ADDRESS = "parentsEmailAddress";
    /**
     * Holds "YES" or "NO" as written by setEnabledParentControl.
     */
    private static final String P_PARENT_CONTROL = "preschoolLock";
    /**
     * Holds "YES" when external links are disabled, as written by setDisableExternalLink, whatever
     * the key text suggests.
     */
    private static final String P_DISABLE_EXTERNAL_LINK = "enable_external";

    private static final String P_FORCE_PUSH_REGISTRATION = "forcePushRegistration";

    private static final String P_NAME_USER = "user_name";
    private static final String P_PASS_USER = "password";
    private static final String P_TOKEN = "auth_token";
    private static final String P_TOKEN_EXPIRES = "expires";
    private static final String P_FIRST_LAUNCH = "param_first_launch";
    private static final String P_DISABLE_NARRATION = "p_disable_narration";
    private static final String P_MUSIC_VOLUME = "p_music_volume";
    private static final String P_EFFECT_VOLUME = "p_effect_volume";
    private static final String P_DISABLE_RADIO = "disabled_radio";
    private static final String P_AVATAR_ID = "avatar_id";
    private static final String P_AVATAR_URL = "avatar_url";
    private static final String P_SCREEN_NAME = "screen_name";
    private static final String P_LAST_REFRESH_TIME = "last_refresh_time";
    /**
     * Stored as a real boolean rather than as "YES" or "NO" text.
     */
    private static final String P_RADIO_LIKED_SHOWN = "radioLikedShown";

    // GCM params
    private static final String P_GCM_APP_VERSION = "appVersion";
    private static final String P_GCM_REG_ID = "registration_id";

    // UPDATE PROPERTIES PREFERENCES
    private static final String P_UPDATE_TYPE = "update_type";
    private static final String P_UPDATE_VERSION = "update_version";
    private static final String P_UPDATE_LINK = "update_link";
    private static final String P_UPDATE_IS_INSTALLED = "isInstalled";
    private static final String P_UPDATE_FILE = "update_file";
    private static final String P_UPDATE_WAS_ERROR = "was_error_uploading_install";

    /**
     * One shared instance serves every call. Gson is thread-safe, so concurrent loads and stores
     * can share it.
     */
    private static final Gson GSON = new Gson();

    /**
     * Each helper looks its file up by name on every call. Android returns the same cached
     * instance for a given name, so repeated lookups are cheap.
     */
    private static SharedPreferences getConfigPreferences() {
        return App.getInstance().getSharedPreferences(PREF_MESSAGES_CONFIG, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getUpdatePreferences() {
        return App.getInstance().getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getGCMPreferences() {
        return App.getInstance().getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getSharedPreferences() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    private static String loadPrefs(@NonNull String namePrefs) {
        // A missing key gives "", which keeps the @NonNull getters below non-null.
        return getSharedPreferences().getString(namePrefs, "");
    }

    @NonNull
    private static String loadPrefs(@NonNull String namePrefs, String defaultValue) {
        return getSharedPreferences().getString(namePrefs, defaultValue);
    }

    /**
     * Storing null removes the key, so a later read returns the reader's default, usually "".
     */
    private static void savePrefs(@NonNull String namePrefs, @Nullable String valuePrefs) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(namePrefs, valuePrefs);
        editor.apply();
    }

    /**
     * Stores a real boolean. A key written this way must not be read through a String overload,
     * because getString on a boolean entry throws ClassCastException.
     */
    private static void savePrefs(@NonNull String namePrefs, boolean valuePrefs) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(namePrefs, valuePrefs);
        editor.apply();
    }

    private static boolean loadPrefs(@NonNull String namePrefs, boolean defaultValue){
        return getSharedPreferences().getBoolean(namePrefs, defaultValue);
    }

    public static void setRadioLikedShown(boolean isLiked) {
        getSharedPreferences().edit().putBoolean(P_RADIO_LIKED_SHOWN, isLiked).apply();
    }

    public static boolean isRadioLikedShown() {
        return getSharedPreferences().getBoolean(P_RADIO_LIKED_SHOWN, false);
    }

    public static void firstLaunch() {
        // Storing false marks the first launch as done. Until this runs, isFirstLaunch returns
        // true through its default.
        savePrefs(P_FIRST_LAUNCH, false);
    }

    public static boolean isFirstLaunch() {
        return loadPrefs(P_FIRST_LAUNCH, true);
    }

    public static void disableForcePushRegistration() {
        // After this call the value is "0". Before any call, getForcePushRegistration returns "".
        savePrefs(P_FORCE_PUSH_REGISTRATION, "0");
    }

    public static String getForcePushRegistration() {
        return loadPrefs(P_FORCE_PUSH_REGISTRATION, "");
    }

    public static void setParentEmailAddress(@Nullable String email) {
        savePrefs(P_PARENT_EMAIL_ADDRESS, email);
    }

    @Nullable
    public static String getParentEmailAddress () {
        return loadPrefs(P_PARENT_EMAIL_ADDRESS, null);
    }

    public static void setEnabledParentControl(boolean isEnabled) {
        savePrefs(P_PARENT_CONTROL, isEnabled ? "YES" : "NO");
    }

    public static boolean isEnabledParentalControl() {
        // Returns false when the key is unset, when it holds "NO", and for any other text.
        return "YES".equals(loadPrefs(P_PARENT_CONTROL));
    }

    public static void setDisableExternalLink(boolean isDisable) {
        savePrefs(P_DISABLE_EXTERNAL_LINK, isDisable ? "YES" : "NO");
    }

    public static boolean isDisabledExternalLink() {
        return "YES".equals(loadPrefs(P_DISABLE_EXTERNAL_LINK));
    }

    public static void setDisableRadio(boolean isDisable) {
        savePrefs(P_DISABLE_RADIO, isDisable ? "YES" : "NO");
    }

    public static boolean isRadioDisabled() {
        // The "YES" default makes the radio count as disabled until setDisableRadio(false) stores
        // "NO".
        return "YES".equals(loadPrefs(P_DISABLE_RADIO, "YES"));
    }

    public static void setUserName(String userName) {
        savePrefs(P_NAME_USER, userName);
    }

    @NonNull
    public static String getUserName() {
        return loadPrefs(P_NAME_USER);
    }

    public static void setUserPassword(@Nullable String value) {
        savePrefs(P_PASS_USER, value);
    }

    @NonNull
    public static String getUserPassword() {
        return loadPrefs(P_PASS_USER);
    }

    public static void setTokenExpire(int value) {
        // Stored as decimal text. getTokenExpire returns "" until this has been called, so callers
        // parse it themselves.
        savePrefs(P_TOKEN_EXPIRES, Integer.toString(value));
    }

    @NonNull
    public static String getTokenExpire() {
        return loadPrefs(P_TOKEN_EXPIRES);
    }

    public static void setToken(String value) {
        savePrefs(P_TOKEN, value);
    }

    @NonNull
    public static String getToken() {
        return loadPrefs(P_TOKEN);
    }

    public static void setScreenName(String screenName) {
        savePrefs(P_SCREEN_NAME, screenName);
    }

    @NonNull
    public static String getScreenName() {
        return loadPrefs(P_SCREEN_NAME);
    }

    public static void setAvatarId(String avatarId) {
        savePrefs(P_AVATAR_ID, avatarId);
    }

    @NonNull
    public static String getAvatarId() {
        return loadPrefs(P_AVATAR_ID);
    }

    public static void setAvatarUrl(String avatarUrl) {
        savePrefs(P_AVATAR_URL, avatarUrl);
    }

    @NonNull
    public static String getAvatarUrl() {
        return loadPrefs(P_AVATAR_URL);
    }

    public static void setDisableNarration(boolean isDisable) {
        savePrefs(P_DISABLE_NARRATION, isDisable ? "YES" : "NO");
    }

    public static boolean isDisabledNarration() {
        return "YES".equals(loadPrefs(P_DISABLE_NARRATION));
    }

    public static void setEffectVolume(int progress) {
        savePrefs(P_EFFECT_VOLUME, String.valueOf(progress));
    }

    public static int getEffectVolume() {
        // Reads 100 when unset. setEffectVolume writes the value as decimal text, so it parses
        // back to the same int.
        return Integer.parseInt(loadPrefs(P_EFFECT_VOLUME, "100"));
    }

    public static void setMusicVolume(int progress) {
        savePrefs(P_MUSIC_VOLUME, String.valueOf(progress));
    }

    public static int getMusicVolume() {
        return Integer.parseInt(loadPrefs(P_MUSIC_VOLUME, "100"));
    }

    public static void resetLastRefreshTime() {
        // Records the current time. checkIsNeedRefreshData returns false until this has been
        // called at least once.
        getSharedPreferences().edit().putLong(P_LAST_REFRESH_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Returns true only after a recorded refresh and once more time has passed than the interval.
     * The configured interval is in seconds; when it is null, Common.REFRESH_INTERVAL is used as
     * milliseconds. For example, with an interval of 60 the span is 60000 ms. A last refresh at
     * 1000000 and a current time of 1070000 give a difference of 70000, so the result is true. A
     * difference of exactly 60000 gives false, because the test is strictly greater.
     */
    public static boolean checkIsNeedRefreshData() {
        long currentTime = System.currentTimeMillis();
        Integer refreshInterval = App.graph().configurationManager().getConfig().getConfiguration().getRefreshInterval();
        long refreshTimeSpan = refreshInterval != null ? TimeUnit.SECONDS.toMillis(refreshInterval) : Common.REFRESH_INTERVAL;
        // -1 marks a refresh that was never recorded and forces a false result.
        long lastRefreshTime = getSharedPreferences().getLong(P_LAST_REFRESH_TIME, -1);

        return lastRefreshTime != -1 && currentTime - lastRefreshTime > refreshTimeSpan;
    }

    public static void setGCMAppVersion(int appVersion) {
        getGCMPreferences().edit().putInt(P_GCM_APP_VERSION,
                appVersion).apply();
    }

    public static int getGCMAppVersion() {
        // Integer.MIN_VALUE when nothing is stored, a value that differs from any ordinary version
        // number.
        return getGCMPreferences().getInt(P_GCM_APP_VERSION, Integer.MIN_VALUE);
    }

    public static void setGCMRegId(String regId) {
        getGCMPreferences().edit().putString(P_GCM_REG_ID, regId).apply();
    }
    public static String getGCMRegId() {
        // "" means no registration id has been stored.
        return getGCMPreferences().getString(P_GCM_REG_ID, "");
    }

    public static String getUpdateType() {
        return getUpdatePreferences().getString(P_UPDATE_TYPE, "");
    }

    public static float getUpdateVersion() {
        // 0.0f when no update has been stored.
        return getUpdatePreferences().getFloat(P_UPDATE_VERSION, 0.0f);
    }

    public static String getUpdateLink() {
        return getUpdatePreferences().getString(P_UPDATE_LINK, "");
    }

    public static boolean isUpdateWasError() {
        return getUpdatePreferences().getBoolean(P_UPDATE_WAS_ERROR, false);
    }

    public static boolean isUpdateInstalled() {
        return getUpdatePreferences().getBoolean(P_UPDATE_IS_INSTALLED, false);
    }

    public static void setUpdate(String updateType, float versionUpdate, String linkUpdate,
                                 boolean isWasError, boolean isInstalled, String updateFile) {
        // All six values go through one editor and one apply(), so readers see the new update
        // state together, never a partial mix.
        getUpdatePreferences().edit()
                .putString(P_UPDATE_TYPE, updateType)
                .putFloat(P_UPDATE_VERSION, versionUpdate)
                .putString(P_UPDATE_LINK, linkUpdate)
                .putBoolean(P_UPDATE_WAS_ERROR, isWasError)
                .putBoolean(P_UPDATE_IS_INSTALLED, isInstalled)
                .putString(P_UPDATE_FILE, updateFile)
                .apply();
    }

    public static void storeContextMessageConfiguration(Map<String, Message.MessageConfiguration> config) {
        // Stored as JSON under its own key, replacing any previous map whole.
        getConfigPreferences()
                .edit()
                .putString(P_CONTEXT_MESSAGE_CONFIGURATION, GSON.toJson(config))
                .apply();
    }

    public static Map<String, Message.MessageConfiguration> loadContextMessageConfiguration() {
        // A missing key reads as "{}", which gives an empty map. The anonymous TypeToken keeps the
        // generic type, so values come back as MessageConfiguration objects rather than generic
        // maps. A map stored as null serializes to "null" and loads back as null.
        return GSON.fromJson(getConfigPreferences().getString(P_CONTEXT_MESSAGE_CONFIGURATION, "{}"),
                new TypeToken<Map<String, Message.MessageConfiguration>>() {
                }.getType());
    }

    public static void storeMessageConfiguration(Map<String, Message.MessageConfiguration> config){
        // Uses a different key from the context configuration, so the two maps never overwrite
        // each other.
        getConfigPreferences()
                .edit()
                .putString(P_MESSAGE_CONFIGURATION, GSON.toJson(config))
                .apply();
    }

    public static Map<String, Message.MessageConfiguration> loadMessageConfiguration(){
        return GSON.fromJson(getConfigPreferences().getString(P_MESSAGE_CONFIGURATION, "{}"),
                new TypeToken<Map<String, Message.MessageConfiguration>>(){}.getType());
    }
}
