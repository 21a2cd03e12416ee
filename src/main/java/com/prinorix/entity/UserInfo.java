/*
 * User account record exposing identity, avatar, profile, auth token and expiry values through
 * getters, plus two checks that look for markers inside the permission string. The class declares
 * no setters or constructors of its own.
 */
package com.prinorix.entity;

import android.text.TextUtils;

public class UserInfo {
    /***
     * A permission marker denoting a premium user.
     */
    private static final String PREMIUM_USER_MARKER = "PR";

    /***
     * A permission marker denoting a premium radio user.
     */
    private static final String PREMIUM_RADIO_USER_MARKER = "RD";

    private String username;

    private String uid;

    private long created;

    private long changed;

    private String avatar;

    private String avatarId;

    private String profileId;

    private String screenName;

    private String contentId;

    private String authToken;

    private int expires;

    /**
     * Raw permission string searched by the premium checks; a marker may appear anywhere in it.
     */
    private String userPermission;

    public String getUsername() {
        return username;
    }

    public String getUid() {
        return uid;
    }

    public long getCreated() {
        return created;
    }

    public long getChanged() {
        return changed;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getContentId() {
        return contentId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getExpires() {
        return expires;
    }

    public String getUserPermission() {
        return userPermission;
    }

    /**
     * Substring match: null or empty gives false, and "PR,RD" makes both this and
     * isPremiumRadioUser true.
     */
    public boolean isPremiumUser() {
        return !TextUtils.isEmpty(userPermission) && userPermission.contains(PREMIUM_USER_MARKER);
    }

    /**
     * Same rule with RD; a string holding only PR returns false here.
     */
    public boolean isPremiumRadioUser() {
        return !TextUtils.isEmpty(userPermission) && userPermission.contains(PREMIUM_RADIO_USER_MARKER);
    }

}
