/*
 * Robolectric tests of the app's API client against the test server, checking both the requests it
 * builds and what callers get back. capture registers a request modifier for one request id, so a
 * test can read the RequestPrototype as sent and rebuild the OkHttp Request from it. The search
 * test checks a GET's path and query parameters, then checks that the answer's objects arrive as
 * Video or Book. The login test checks that a POST carries its parameters in a form body. It also
 * checks that server errors surface from getData as a DataRequestException whose cause holds the
 * HTTP code.
 */
package com.prinorix;

import com.prinorix.app.App;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.Video;
import com.prinorix.network.ApiClient;
import com.prinorix.network.DataContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.exception.ServerException;
import com.prinorix.network.request.BaseRequestModifier;
import com.prinorix.network.request.RequestPrototype;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** ApiClientImpl: requests built from the configured request ids, typed answers and the server's errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class ApiClientTest {

    @Test
    public void aRequestIdBuildsItsConfiguredRequestAndTheAnswerIsParsedByType() throws Exception {
        AppHost.launch(null);
        ApiClient api = App.graph().apiClient();
        AtomicReference<RequestPrototype> sent = capture(api, "search");
        AtomicReference<ResponseContainer<DataContainer<CODESObject>>> answer = new AtomicReference<>();
        api.searchAll("moon", "all", 0, answer::set);
        AppHost.waitUntil(() -> answer.get() != null);

        Request request = sent.get().getRequestBuilder().build();
        HttpUrl url = request.url();
        assertEquals("GET", request.method());
        assertEquals("/api/search", url.encodedPath());
        // max is compared with the value the configuration manager holds rather than a literal, so
        // the check follows the configured constant.
        assertEquals("the plist's ::search_max:: reference", String.valueOf(App.graph().configurationManager().getConfig().getConstants().getSearchMax()), url.queryParameter("max"));
        assertEquals("moon", url.queryParameter("key"));
        assertEquals("all", url.queryParameter("filter"));
        assertEquals("androidtv", url.queryParameter("platform"));
        assertNull("no token before a login", url.queryParameter("auth_token"));

        Map<String, Class<?>> types = new HashMap<>();
        // Results are keyed by name so the check does not depend on their order; the cast expects
        // each result to be a CODESContentObject.
        for (CODESObject object : answer.get().getData().getObjects()) {
            types.put(((CODESContentObject) object).getName(), object.getClass());
        }
        assertEquals(Video.class, types.get("Moon Picnic"));
        assertEquals(Book.class, types.get("The Sleepy Moon"));
    }

    @Test
    public void aPostSendsItsParametersInTheBodyAndServerErrorsReachTheCallerWithTheirText() throws Exception {
        AppHost.launch(null);
        ApiClient api = App.graph().apiClient();
        AtomicReference<RequestPrototype> sent = capture(api, "login");
        // A correct login returns a non-empty token and the username that was sent.
        UserInfo user = call(api, "parent@example.com", "secret123").getData();
        assertFalse(user.getAuthToken().isEmpty());
        assertEquals("parent@example.com", user.getUsername());
        Request request = sent.get().getRequestBuilder().build();
        assertEquals("POST", request.method());
        // A POST keeps its parameters out of the URL; they appear as form fields instead.
        assertNull(request.url().query());
        FormBody body = (FormBody) request.body();
        assertEquals("secret123", form(body).get("password"));

        // A wrong password and a playlist request made without a login both yield 401, each with
        // the server's own message.
        assertServerError(call(api, "parent@example.com", "wrong"), "Invalid username/password.", 401);
        AtomicReference<ResponseContainer<DataContainer<CODESPlaylist>>> playlists = new AtomicReference<>();
        api.getPlaylists(0, playlists::set);
        AppHost.waitUntil(() -> playlists.get() != null);
        assertServerError(playlists.get(), "Not logged in", 401);
    }

    private static ResponseContainer<UserInfo> call(ApiClient api, String username, String password) {
        AtomicReference<ResponseContainer<UserInfo>> result = new AtomicReference<>();
        // Map.of is immutable, so the parameters are copied into a HashMap before being handed to
        // authenticate.
        api.authenticate(new HashMap<>(Map.of("username", username, "password", password)), result::set);
        AppHost.waitUntil(() -> result.get() != null);
        return result.get();
    }

    private static void assertServerError(ResponseContainer<?> container, String text, int code) {
        try {
            // getData throws for a failed response; reaching fail means the server error was lost.
            container.getData();
            fail("no error for " + text);
        } catch (DataRequestException e) {
            assertEquals(text, e.getMessage());
            // The ServerException cause carries the HTTP status code.
            assertEquals(code, ((ServerException) e.getCause()).getCode());
        }
    }

    private static Map<String, String> form(FormBody body) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < body.size(); i++) fields.put(body.name(i), body.value(i));
        return fields;
    }

    /** Keeps the prototype of the next request with the given id, as the app's own modifiers see it. */
    private static AtomicReference<RequestPrototype> capture(ApiClient api, String requestId) {
        AtomicReference<RequestPrototype> sent = new AtomicReference<>();
        // Only requests with this id are recorded, and each later match overwrites the last, so
        // the login test reads it before its second login.
        api.registerRequestModifier(BaseRequestModifier.forRequestConsumer(sent::set, requestId));
        return sent;
    }
}
