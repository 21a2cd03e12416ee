package com.prinorix.event;

import com.prinorix.entity.UserInfo;

/**
 * Posted after a successful login with the credentials used and the server's user info.
 */
public class UserAuthenticatedEvent {
    private final String username;
    private final String password;
    private final UserInfo userInfo;

    public UserAuthenticatedEvent(String username, String password, UserInfo userInfo) {
        this.username = username;
        this.password = password;
        this.userInfo = userInfo;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
