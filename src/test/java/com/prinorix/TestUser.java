package com.prinorix;

import com.prinorix.app.App;
import com.prinorix.entity.UserInfo;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.network.exception.DataRequestException;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

/** Accounts for tests: made on the server as another client would, signed in as the login form does. */
final class TestUser {

    static final String PASSWORD = "secret123";

    private TestUser() {
    }

    /** Registers a new account on the server and returns its name. */
    static String newAccount() {
        String name = "user-" + UUID.randomUUID() + "@example.com";
        get("/api/register?username=" + name + "&password=" + PASSWORD);
        return name;
    }

    /** Sends a request to the server as another client and checks that it is answered. */
    static void get(String pathAndQuery) {
        AppHost.startServer();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + pathAndQuery).openConnection();
            if (connection.getResponseCode() != 200) throw new AssertionError(pathAndQuery + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in through the app's API client and posts what the login form posts on the server's answer. */
    static void logIn(String user) {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", PASSWORD);
        UserInfo[] info = {null};
        App.graph().apiClient().authenticate(params, c -> {
            try {
                info[0] = c.getData();
            } catch (DataRequestException e) {
                throw new AssertionError(e);
            }
        });
        AppHost.waitUntil(() -> info[0] != null);
        EventBus.getDefault().post(new UserAuthenticatedEvent(user, PASSWORD, info[0]));
    }
}
