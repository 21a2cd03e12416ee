/*
 * EventBus subscriber that copies authentication results into App state, SharedPreffUtils and
 * analytics. Login and registration both go through handleUserAuthentication, which sets premium
 * flags, token, profile details, stored credentials and the analytics user id. Login then also
 * logs its event with the user state and marks a session start. When the initial configuration
 * arrives, the listener marks a session start, then either refreshes profile and permissions from
 * the configured user or logs out a local session if no user came back.
 */
package com.prinorix.event.listener;

import com.prinorix.app.App;
import com.prinorix.entity.InitialConfiguration;
import com.prinorix.entity.UserInfo;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.event.UserRegisteredEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.utils.SharedPreffUtils;

import java.util.HashMap;

import java8.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthenticationEventListener {

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUserAuthenticated(UserAuthenticatedEvent event) {
        // Storing the session runs first; the analytics event and session mark follow it.
        handleUserAuthentication(event.getUserInfo(), event.getUsername(), event.getPassword());

        HashMap<String, String>  params = new HashMap<>();
        params.put("User State", App.getInstance().getUserState());
        AnalyticsManager.logEvent("Login Successful", params);

        MessageManager.getInstance().markSessionStart();
    }

    private void handleUserAuthentication(UserInfo userInfo, String username, String password) {
        // Set up user permissions
        processUserPermissions(userInfo);

        // Set up session token
        App.getInstance().setToken(userInfo.getAuthToken(), userInfo.getExpires());

        // Set up user profile details
        SharedPreffUtils.setScreenName(userInfo.getScreenName());
        SharedPreffUtils.setAvatarUrl(userInfo.getAvatar());
        SharedPreffUtils.setAvatarId(userInfo.getAvatarId());

        // Store login credentials and set analytics user id
        App.getInstance().setUserName(username);
        SharedPreffUtils.setUserPassword(password);
        AnalyticsManager.setUserId(username);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUserRegistered(UserRegisteredEvent event) {
        handleUserAuthentication(event.getUserInfo(), event.getUsername(), event.getPassword());

        // Unlike login, registration logs without parameters and does not mark a session start
        // here.
        AnalyticsManager.logEvent("Registration Successful");
    }

    /**
     * With no threadMode given, EventBus uses its default POSTING mode, so this runs on the
     * posting thread like the other handlers.
     */
    @Subscribe
    public void onInitialConfigurationLoaded(InitialConfigurationLoadedEvent event) {
        MessageManager.getInstance().markSessionStart();

        InitialConfiguration config = event.getConfiguration();
        // An absent user means the configuration carries no signed-in user.
        Optional<UserInfo> userInfoOptional = config.getUserInfo();
        if (userInfoOptional.isPresent()) {
            UserInfo userInfo = userInfoOptional.get();

            // Only username, profile and permissions are refreshed here; the token and stored
            // password are left as they are.
            App.getInstance().setUserName(userInfo.getUsername());
            SharedPreffUtils.setScreenName(userInfo.getScreenName());
            SharedPreffUtils.setAvatarUrl(userInfo.getAvatar());
            SharedPreffUtils.setAvatarId(userInfo.getAvatarId());

            processUserPermissions(userInfo);
        } else if (App.getInstance().isLoggedIn()) {
            // No user in the configuration: drop the local session
            App.getInstance().logout();
        }
    }

    /**
     * Shared by all three paths, so premium flags are refreshed on every login, registration and
     * configuration load.
     */
    private void processUserPermissions(UserInfo userInfo) {
        App.getInstance().setPremiumUser(userInfo.isPremiumUser());
        App.getInstance().setPremiumRadioUser(userInfo.isPremiumRadioUser());
    }
}
