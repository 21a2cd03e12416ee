/*
 * Turns each ApiClient call into a configured server request and sends it through the executor,
 * with the result delivered to the caller's receiver. Most methods read their request id from
 * their own @RequestId annotation through an anonymous MethodLookup subclass, fetch the matching
 * NetworkRequest from the provider, have the executor build a RequestPrototype and then add their
 * own parameters. Every request then passes through the registered RequestModifiers that accept
 * its id, in registration order, before the executor runs it. A callback adapter turns the
 * response into an entity, a content list, a boolean status or nothing. View, ad and navigation
 * calls gather their analytics fields into an event_parameters JSON object, and a separate OkHttp
 * client fetches arbitrary URLs outside this pipeline.
 */
package com.prinorix.network;

import android.support.annotation.Nullable;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.device.DeviceInfo;
import com.prinorix.entity.Ad;
import com.prinorix.entity.AdSet;
import com.prinorix.entity.Avatar;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.ExtendedPlaylist;
import com.prinorix.entity.Game;
import com.prinorix.entity.InitialConfiguration;
import com.prinorix.entity.Message;
import com.prinorix.entity.PermissionCheckResult;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Show;
import com.prinorix.entity.ShowAssets;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.UserNames;
import com.prinorix.entity.Video;
import com.prinorix.entity.VideoSuggestions;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.request.ContentCallbackAdapter;
import com.prinorix.network.request.DataCallbackAdapter;
import com.prinorix.network.request.GetConfigurationRequest;
import com.prinorix.network.request.NetworkRequestProvider;
import com.prinorix.network.request.OperationStatusCallbackAdapter;
import com.prinorix.network.request.RequestId;
import com.prinorix.network.request.RequestModifier;
import com.prinorix.network.request.RequestParameters;
import com.prinorix.network.request.RequestPrototype;
import com.prinorix.network.request.UploadVideoRequestPrototype;
import com.prinorix.network.request.VoidCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import java8.util.stream.StreamSupport;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The class owns only the modifier list and its own OkHttp client; everything else is handed in.
 * Most public methods follow the same four steps: resolve the id, look up the configured request,
 * add parameters, then hand off through executeRequestAsync so that the modifiers run first.
 */
public class ApiClientImpl implements ApiClient {

    /**
     * Builds RequestPrototype objects from NetworkRequest configurations and runs them, either
     * through executeRequestAsync or, for push registration only, through executeRequest.
     */
    private final RequestExecutor executor;
    /**
     * Maps a request id string to its NetworkRequest configuration. The same instance serves every
     * lookup here and is also handed out by getNetworkRequestProvider.
     */
    private final NetworkRequestProvider requestProvider;
    /**
     * Held in registration order. Each modifier is offered the id of every request and changes
     * only the prototypes it accepts. registerRequestModifier appends to it and each execution
     * reads it.
     */
    private final List<RequestModifier> requestModifiers = new ArrayList<>();
    /**
     * Used only by sendGeneralAsyncRequest, so those fetches bypass the executor, the provider and
     * the modifiers entirely.
     */
    private final OkHttpClient generalAsyncClient = new OkHttpClient();
    /**
     * Supplies the max_res value put on suggestion, asset and navigation requests.
     */
    private final DeviceInfo deviceInfo;

    /**
     * The three collaborators are stored as given and none is checked here, so a null executor or
     * provider only fails when the first request is built.
     */
    public ApiClientImpl(RequestExecutor executor, NetworkRequestProvider provider, DeviceInfo deviceInfo) {
        this.requestProvider = provider;
        this.executor = executor;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void sendGeneralAsyncRequest(int requestCode, String url, GeneralAsyncRequestReceiver responseReceiver) {
        // A null url sends nothing, and the receiver is never called. A null receiver still lets
        // the request run, and each callback then skips it.
        if (url != null) {
            // The User-Agent header is copied from the http.agent system property. OkHttp's
            // header() rejects a null value, so that property must be set for the builder to
            // succeed.
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", System.getProperty("http.agent"))
                    .build();
            // enqueue returns at once. Both callbacks run later on an OkHttp worker thread, so
            // receivers must not assume they run on the calling thread.
            generalAsyncClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failures such as no connection or a timeout report a fixed message
                    // without the exception details. The same requestCode is passed back so the
                    // caller can tell its requests apart.
                    if(responseReceiver != null)
                        responseReceiver.generalRequestFailure(requestCode, "General Request Failure");
                }
                @Override
                public void onResponse(Call call, Response response) {
                    // isSuccessful covers status codes 200 to 299. Anything else, for example a
                    // 404, reaches the receiver as "General Request Failure: 404".
                    if (!response.isSuccessful()) {
                        if(responseReceiver != null)
                            responseReceiver.generalRequestFailure(requestCode, "General Request Failure: " + response.code());
                        // The body of an unsuccessful response is never read, so closing it here
                        // releases the connection.
                        response.close();
                    } else {
                        // Each response header is printed to standard output as "name: value"
                        // before the body is read.
                        Headers responseHeaders = response.headers();
                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }
                        // If reading the body throws, the receiver gets a failure callback
                        // instead of a success.
                        try {
                            // string() reads the whole body into memory as text and closes it. The
                            // receiver gets the raw text, unparsed, along with its requestCode.
                            if(responseReceiver != null)
                                responseReceiver.generalRequestSuccess(requestCode, response.body().string());
                        } catch(IOException e) {
                            if(responseReceiver != null)
                                responseReceiver.generalRequestFailure(requestCode, "General Request Failure");
                        }
                    }
                }
            });
        }
    }

    @Override
    public NetworkRequestProvider getNetworkRequestProvider() {
        // Hands out the same provider this client uses for its own lookups.
        return requestProvider;
    }

    @Override
    public void registerRequestModifier(RequestModifier requestModifier) {
        // Modifiers are only appended, never removed or deduplicated, so registering one twice
        // makes it run twice on each matching request. Only requests executed after registration
        // see it.
        requestModifiers.add(requestModifier);
    }

    @SuppressWarnings("unchecked")
    @RequestId("login")
    @Override
    public void authenticate(HashMap<String, String> loginParams, DataReceiver<UserInfo> dataReceiver) {
        // An anonymous subclass is created so that getEnclosingMethod resolves to authenticate and
        // reads its @RequestId value, login, at run time. Most public methods below repeat this
        // idiom.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executableRequest = executor.createRequestPrototype(networkRequest);
        // Each entry becomes a request parameter under the same key, so the map must be non-null
        // and its keys decide the field names sent. An empty map sends only what the configured
        // request and the modifiers supply.
        for(Map.Entry<String, String> entry : loginParams.entrySet()) {
            executableRequest.putParameter(entry.getKey(), entry.getValue());
        }
        // DataCallbackAdapter parses the response into a UserInfo for dataReceiver.
        executeRequestAsync(requestId, executableRequest, new DataCallbackAdapter<>(UserInfo.class, dataReceiver));
    }

    @SuppressWarnings("unchecked")
    @RequestId("register")
    @Override
    public void register(HashMap<String, String> registerParams, DataReceiver<UserInfo> dataReceiver) {
        // The request is built the same way as in authenticate. Only the id and the source map
        // differ.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype request = executor.createRequestPrototype(networkRequest);
        for(Map.Entry<String, String> entry : registerParams.entrySet()) {
            request.putParameter(entry.getKey(), entry.getValue());
        }
        executeRequestAsync(requestId, request, new DataCallbackAdapter<>(UserInfo.class, dataReceiver));
    }

    @RequestId("search_show")
    @Override
    public void searchShow(String key, int startIndex, ContentReceiver<Show> contentReceiver) {
        // A null video type means no video_type parameter is sent. searchGame, searchBook and
        // searchStation make the same call and differ only in the id their annotation supplies and
        // in the receiver's item type.
        final String requestId = new MethodLookup(){}.getRequestId();
        createAndExecuteSearchRequest(key, null, startIndex, requestId, contentReceiver);
    }

    private RequestPrototype createSearchRequest(String key, String videoType, int startIndex, String requestId) {
        // Builds the search request without executing it. Returning the prototype lets searchAll
        // add filter before the modifiers run.
        NetworkRequest request = requestProvider.provideRequest(requestId);
        // key and start are always put, with startIndex sent unchanged as start.
        RequestPrototype executableRequest = executor.createRequestPrototype(request)
                .putParameter("key", key)
                .putParameter("start", startIndex);
        // video_type is added only for a non-null type. Only searchEpisode passes one through.
        if(videoType != null) {
            executableRequest.putParameter("video_type", videoType);
        }
        return executableRequest;
    }

    private <T extends CODESObject> void createAndExecuteSearchRequest(String key, String videoType, int startIndex, String requestId, ContentReceiver<T> contentReceiver) {
        // T only types the receiver, so one ContentCallbackAdapter path serves shows, episodes,
        // games, books and stations.
        RequestPrototype executable = createSearchRequest(key, videoType, startIndex, requestId);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(contentReceiver));
    }

    @RequestId("search_episode")
    @Override
    public void searchEpisode(String key, String videoType, int startIndex, ContentReceiver<Video> contentReceiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        // This is the only typed search that forwards a video type. Passing null here behaves like
        // the other searches.
        createAndExecuteSearchRequest(key, videoType, startIndex, requestId, contentReceiver);
    }

    @RequestId("search_game")
    @Override
    public void searchGame(String key, int startIndex, ContentReceiver<Game> contentReceiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        createAndExecuteSearchRequest(key, null, startIndex, requestId, contentReceiver);
    }

    @RequestId("search")
    @Override
    public void findObjectById(String objectId, ContentReceiver<CODESObject> contentReceiver) {
        // Shares the search id with searchAll. It sends id with a fixed start of 0 instead of key,
        // reusing the configured search request to look up one object.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("id", objectId)
                .putParameter("start", 0);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(contentReceiver));
    }

    @RequestId("search_book")
    @Override
    public void searchBook(String key, int startIndex, ContentReceiver<Book> contentReceiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        createAndExecuteSearchRequest(key, null, startIndex, requestId, contentReceiver);
    }

    @RequestId("search_station")
    @Override
    public void searchStation(String key, int startIndex, ContentReceiver<RadioStation> contentReceiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        createAndExecuteSearchRequest(key, null, startIndex, requestId, contentReceiver);
    }

    @RequestId("search")
    @Override
    public void searchAll(String key, String filter, int startIndex, ContentReceiver<CODESObject> contentReceiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        // filter is put after the common search parameters. createSearchRequest gets a null video
        // type, so no video_type is sent.
        RequestPrototype request = createSearchRequest(key, null, startIndex, requestId)
                .putParameter("filter", filter);
        executeRequestAsync(requestId, request, new ContentCallbackAdapter<>(contentReceiver));
    }

    @RequestId("profile_avatars")
    @Override
    public void getProfileAvatars(int startIndex, ContentReceiver<Avatar> contentReceiver) {
        // The only call-specific parameter is the paging offset start.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("start", startIndex);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(contentReceiver));
    }

    @SuppressWarnings("unchecked")
    @RequestId("profile_names")
    @Override
    public void getProfileNames(DataReceiver<UserNames> dataReceiver) {
        // Adds no parameters of its own. The request carries only what the configured request and
        // any accepting modifiers supply.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest);
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(UserNames.class, dataReceiver));
    }

    @RequestId("increment_views")
    @Override
    public void incrementViews(Video episode, int secondsWatched, String deliveryFormat, String videoEncoding) {
        // A null episode makes the call a no-op. Nothing is sent, and the caller could not tell
        // anyway, since the request uses VoidCallback.
        if (episode != null) {
            final String requestId = new MethodLookup(){}.getRequestId();
            final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
            // parent_id is always put, while parent_type is put only when non-null.
            RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                    .putParameter("parent_id", episode.getParentId())
                    .putParameterIfNotNull("parent_type", episode.getParentType())
                    .putParameter("id", episode.getId());

            JSONObject eparams = new JSONObject();

            // If the prototype already holds event_parameters after createRequestPrototype, that
            // value must be a String of JSON. It is parsed, and the keys below are written onto
            // it, so same-named keys are replaced and any others are kept.
            if (executable.getParams().get("event_parameters") != null) {
                eparams = new JSONObject((String) executable.getParams().get("event_parameters"));
            }

            // seconds_watched stays an int, while duration is converted to a String. The three
            // estimated_* fields are always the literal "-1".
            eparams.put("seconds_watched", secondsWatched);
            eparams.put("category", episode.getCategory());
            eparams.put("type", "video");
            eparams.put("video_type", episode.getVideoType());
            eparams.put("duration", String.valueOf(episode.getDuration()));
            eparams.put("estimated_bandwidth", "-1");
            eparams.put("estimated_average_bitrate", "-1");
            eparams.put("estimated_downloaded_duration", "-1");
            eparams.put("delivery_format", deliveryFormat);
            eparams.put("video_encoding", videoEncoding);
            // The merged JSONObject is put back under the key it was read from.
            executable.putParameter("event_parameters", eparams);

            // VoidCallback means no receiver is involved, so the outcome is not reported to the
            // caller.
            executeRequestAsync(requestId, executable, new VoidCallback());
        }
    }

    @SuppressWarnings("unchecked")
    @RequestId("finish_view")
    @Override
    public void getSuggestionsForVideo(Video episode, String deliveryFormat, String videoEncoding, int secondsWatched, DataReceiver<VideoSuggestions> dataReceiver) {
        // A null episode sends nothing, and dataReceiver is then never called.
        if (episode != null) {
            final String requestId = new MethodLookup(){}.getRequestId();
            final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
            // Unlike incrementViews, parent_id is optional here. The category is sent twice: as
            // force_cat and inside event_parameters.
            RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                    .putParameter("id", episode.getId())
                    .putParameter("force_cat", episode.getCategory())
                    .putParameter("max_res", deviceInfo.getMaxSupportedResolution())
                    .putParameterIfNotNull("parent_id", episode.getParentId())
                    .putParameterIfNotNull("parent_type", episode.getParentType());
            JSONObject eparams = new JSONObject();

            if (executable.getParams().get("event_parameters") != null) {
                eparams = new JSONObject((String) executable.getParams().get("event_parameters"));
            }

            // The same event fields as incrementViews, so this request carries the full view
            // report along with its request for suggestions.
            eparams.put("seconds_watched", secondsWatched);
            eparams.put("category", episode.getCategory());
            eparams.put("type", "video");
            eparams.put("video_type", episode.getVideoType());
            eparams.put("duration", String.valueOf(episode.getDuration()));
            eparams.put("estimated_bandwidth", "-1");
            eparams.put("estimated_average_bitrate", "-1");
            eparams.put("estimated_downloaded_duration", "-1");
            eparams.put("delivery_format", deliveryFormat);
            eparams.put("video_encoding", videoEncoding);
            executable.putParameter("event_parameters", eparams);
            // The response is parsed into VideoSuggestions for dataReceiver.
            executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(VideoSuggestions.class, dataReceiver));
        }
    }

    @RequestId("increment_game_views")
    @Override
    public void incrementGameViews(Game game, int secondsPlayed) {
        // A null game sends nothing.
        if (game != null) {
            final String requestId = new MethodLookup(){}.getRequestId();
            final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
            // seconds_played travels as a top-level parameter. event_parameters carries only the
            // category and the type "game".
            RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                    .putParameter("id", game.getId())
                    .putParameter("seconds_played", secondsPlayed);
            JSONObject eparams = new JSONObject();

            if (executable.getParams().get("event_parameters") != null) {
                eparams = new JSONObject((String) executable.getParams().get("event_parameters"));
            }
            eparams.put("category", game.getCategory());
            eparams.put("type", "game");

            executable.putParameter("event_parameters", eparams);
            executeRequestAsync(requestId, executable, new VoidCallback());
        }
    }

    @RequestId("increment_book_views")
    @Override
    public void incrementBookViews(Book book, int secondsWatched) {
        // A null book sends nothing.
        if (book != null) {
            final String requestId = new MethodLookup(){}.getRequestId();
            final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
            // The time goes in a top-level seconds parameter, not seconds_watched.
            // event_parameters carries only the category and the type "book".
            RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                    .putParameter("id", book.getId())
                    .putParameter("seconds", secondsWatched);
            JSONObject eparams = new JSONObject();

            if (executable.getParams().get("event_parameters") != null) {
                eparams = new JSONObject((String) executable.getParams().get("event_parameters"));
            }
            eparams.put("category", book.getCategory());
            eparams.put("type", "book");

            executable.putParameter("event_parameters", eparams);
            executeRequestAsync(requestId, executable, new VoidCallback());
        }
    }

    @SuppressWarnings("unchecked")
    @RequestId("get_ads")
    @Override
    public void getAds(String itemId, DataReceiver<AdSet> receiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("id", itemId);
        // supports_vast_url is added only when the configuration constants enable VAST. Otherwise
        // the parameter is absent rather than set to "0".
        if (ConfigurationManager.getConstants().getVastEnabled()) {
            executable.putParameter("supports_vast_url", "1");
        }

        // The advertising id is sent only when the age gate is disabled, and then only if it is
        // non-null and non-empty.
        if(!ConfigurationManager.getConstants().getAgeGateEnabled()) {
            String adid = App.getInstance().getDeviceIDFA();
            if (adid != null && adid.length() > 0) {
                executable.putParameter("device_ifa", adid);
            }
        }

        if(Common.DEBUG_VAST) {
        }
        // The response is parsed into an AdSet for receiver.
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(AdSet.class, receiver));
    }

    @RequestId("favorites_add")
    @Override
    public void addContentToFavorites(String id, ContentReceiver<CODESContentObject> contentReceiver) {
        // Sends only the content id. The response is delivered as a content list.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("id", id);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(contentReceiver));
    }

    @RequestId("favorites_delete")
    @Override
    public void removeContentFromFavorites(String id, ContentReceiver<CODESContentObject> contentReceiver) {
        // Mirrors addContentToFavorites, with only the id and therefore the configured request
        // differing.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("id", id);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(contentReceiver));
    }

    @RequestId("video_jump")
    @Override
    public void getContentForJump(CODESContentObject content, String secondsWatched, String deliveryFormat, String videoEncoding, ContentReceiver<CODESContentObject> receiver) {
        // The jump id comes from the annotation. content may be null here, because
        // buildRequestForVideoNavigation then sends only max_res.
        final String requestId = new MethodLookup(){}.getRequestId();
        RequestPrototype executable = buildRequestForVideoNavigation(content, secondsWatched, deliveryFormat, videoEncoding, requestId);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(receiver));
    }

    @Override
    public void getPreviousContent(CODESContentObject content, String secondsWatched, String deliveryFormat, String videoEncoding, ContentReceiver<CODESContentObject> receiver) {
        // No @RequestId is read here; the id follows the content's parent type, so content must be
        // non-null. A parent type of "Playlist" matches case-insensitively and selects
        // playlist_previous, while null or any other type selects video_previous.
        String requestId;
        if(content.getParentType() != null && content.getParentType().equalsIgnoreCase("playlist")) {
            requestId = "playlist_previous";
        } else {
            requestId = "video_previous";
        }
        RequestPrototype executable = buildRequestForVideoNavigation(content, secondsWatched, deliveryFormat, videoEncoding, requestId);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(receiver));
    }

    @Override
    public void getNextContent(CODESContentObject content, String secondsWatched, String deliveryFormat, String videoEncoding, ContentReceiver<CODESContentObject> receiver) {
        // Chooses the id the same way as getPreviousContent: playlist_next for a playlist parent,
        // otherwise video_next.
        String requestId;
        if(content.getParentType() != null && content.getParentType().equalsIgnoreCase("playlist")) {
            requestId = "playlist_next";
        } else {
            requestId = "video_next";
        }
        RequestPrototype executable = buildRequestForVideoNavigation(content, secondsWatched, deliveryFormat, videoEncoding, requestId);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(receiver));
    }

    @RequestId("share_this_app")
    @Override
    public void shareApp(String email) {
        // Sends only the email, and VoidCallback reports no outcome back to the caller.
        final String requestId = new MethodLookup(){}.getRequestId();
        NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("email", email);
        executeRequestAsync(requestId, executable, new VoidCallback());
    }

    @RequestId("register_ad_event")
    @Override
    public void registerAdEvent(CODESContentObject content, Ad.EventType type, Ad.Event event, String pingbackKey, int currentPosition) {
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        // The enum name of the ad event type is lowercased into the top-level type, and the
        // playback position is sent as seconds_watched.
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("type", type.name().toLowerCase())
                .putParameter("seconds_watched", currentPosition);
        // A fresh JSONObject is used here, so any event_parameters already on the prototype is not
        // read or merged, unlike in the view counters.
        JSONObject eparams = new JSONObject();
        eparams.put("id", content.getId());
        // type inside event_parameters is the content's own type name, lowercased, rather than a
        // fixed literal.
        eparams.put("type", content.getType().getTypename().toLowerCase());
        eparams.put("event", event.name().toLowerCase(Locale.ROOT));
        eparams.put("pingback_key", pingbackKey);
        // parent_id and parent_type are added only when the content has them.
        if(content.getParentId() != null) {
            eparams.put("parent_id", content.getParentId());
        }
        if(content.getParentType() != null) {
            eparams.put("parent_type", content.getParentType());
        }
        executable.putParameter("event_parameters", eparams);
        executeRequestAsync(requestId, executable, new VoidCallback());
    }

    @RequestId("register_vast_fill")
    @Override
    public void registerVASTFill(CODESContentObject content, Ad.EventType type, String pingbackKey, boolean success, String creativeUrl) {
        // The boolean is sent as the string "1" for success or "0" for failure.
        String success_flag = "1";
        if(success == false) {
            success_flag = "0";
        }
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        // Unlike registerAdEvent, no playback position or event name is sent. The fill result sits
        // inside event_parameters instead.
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("type", type.name().toLowerCase());
        JSONObject eparams = new JSONObject();
        eparams.put("id", content.getId());
        eparams.put("type", content.getType().getTypename().toLowerCase());
        eparams.put("pingback_key", pingbackKey);
        eparams.put("success", success_flag);
        // ad_url is included only when a creative URL is known.
        if(creativeUrl != null) {
            eparams.put("ad_url", creativeUrl);
        }
        if(content.getParentId() != null) {
            eparams.put("parent_id", content.getParentId());
        }
        if(content.getParentType() != null) {
            eparams.put("parent_type", content.getParentType());
        }
        executable.putParameter("event_parameters", eparams);
        executeRequestAsync(requestId, executable, new VoidCallback());
    }

    @SuppressWarnings("unchecked")
    @RequestId("profile_update")
    @Override
    public void updateProfile(String screenName, String avatarId, DataReceiver<UserInfo> receiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        // Both values go through putParameter rather than putParameterIfNotNull, so they are put
        // even when null.
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("avatar", avatarId)
                .putParameter("screenname", screenName);
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(UserInfo.class, receiver));
    }

    @RequestId("assets_show")
    @Override
    public void getEpisodesForShow(
            String parentId,
            String parentType,
            HashMap<String, String> group,
            int startIndex,
            String category,
            int suggestionsNumber,
            DataReceiver<ShowAssets> contentReceiver) {
        // A null or empty category becomes "0" before it is sent as r_parent_id.
        // getCollectionAssets has no such default.
        if (category == null || category.length() == 0) {
            category = "0";
        }
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        // The r_* parameters accompany the listing: r_id repeats parentId, r_parent_id carries the
        // category with r_parent_type "category", and r_max is suggestionsNumber. For example,
        // suggestionsNumber 0 gives getrelatedobjects booleanAsInt(false) and r_max 0, while 5
        // gives booleanAsInt(true) and r_max 5.
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("start", startIndex)
                .putParameter("parent_id", parentId)
                .putParameter("parent_type", parentType)
                .putParameter("max_res", deviceInfo.getMaxSupportedResolution())
                .putParameter("getrelatedobjects", RequestParameters.Values.booleanAsInt(suggestionsNumber > 0))
                .putParameter("r_object_relation", "suggested")
                .putParameter("r_max", suggestionsNumber)
                .putParameter("r_id", parentId)
                .putParameter("r_parent_id", category)
                .putParameter("r_parent_type", "category");
        // Copies whatever image_width the prototype holds at this point, which comes from
        // createRequestPrototype. The modifiers run later, so they cannot feed this copy.
        executable.putParameter("r_image_width", executable.getParams().get("image_width"));
        // A null group sends no grouping. With a map, a missing group_filter or group_by key
        // yields a null value that is passed on to putParameter.
        if (group != null) {
            executable.putParameter("group_filter", group.get("group_filter"));
            executable.putParameter("group_by", group.get("group_by"));
        }
        // add_messages is requested only on the first page, startIndex 0, and only when
        // MessageManager reports a message for parentId, so later pages do not ask again.
        if(MessageManager.getInstance().shouldShowMessageForContext(parentId) && startIndex == 0) {
            executable.putParameter("add_messages", 1);
        }
        // The response is parsed into ShowAssets for contentReceiver.
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(ShowAssets.class, contentReceiver));
    }

    @RequestId("assets_collection")
    @Override
    public void getCollectionAssets(
            String parentId,
            String parentType,
            HashMap<String, String> group,
            int startIndex,
            String category,
            int suggestionsNumber,
            DataReceiver<ShowAssets> contentReceiver) {
        // Same parameters as getEpisodesForShow, but the category is sent unchanged, possibly null
        // or empty, and add_messages is never requested.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("parent_id", parentId)
                .putParameter("parent_type", parentType)
                .putParameter("start", startIndex)
                .putParameter("max_res", deviceInfo.getMaxSupportedResolution())
                .putParameter("getrelatedobjects", RequestParameters.Values.booleanAsInt(suggestionsNumber > 0))
                .putParameter("r_object_relation", "suggested")
                .putParameter("r_max", suggestionsNumber)
                .putParameter("r_id", parentId)
                .putParameter("r_parent_id", category)
                .putParameter("r_parent_type", "category");
        // As in getEpisodesForShow, this copies the prototype's image_width before the modifiers
        // run.
        executable.putParameter("r_image_width", executable.getParams().get("image_width"));
        if (group != null) {
            executable.putParameter("group_filter", group.get("group_filter"));
            executable.putParameter("group_by", group.get("group_by"));
        }
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(ShowAssets.class, contentReceiver));
    }

    @RequestId("assets_playlist")
    @Override
    public void getPlaylistItems(
            String playlistId,
            String parentType,
            HashMap<String, String> group,
            int startIndex,
            DataReceiver<ExtendedPlaylist> dataReceiver) {
        // Unlike the show and collection listings, this sends no max_res and no suggestion
        // parameters, only the parent, the paging offset and optional grouping.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("parent_id", playlistId)
                .putParameter("parent_type", parentType)
                .putParameter("start", startIndex);
        if (group != null) {
            executable.putParameter("group_filter", group.get("group_filter"));
            executable.putParameter("group_by", group.get("group_by"));
        }
        // The response is parsed into an ExtendedPlaylist for dataReceiver.
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(ExtendedPlaylist.class, dataReceiver));
    }

    @RequestId("register_push_device")
    @Override
    public void registerPushDevice(final String token, final String email, final boolean forceRegistration,
                                   final DataReceiver<Boolean> statusReceiver) {
        // The token is always sent, and forceRegistration is sent as booleanAsInt.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("force_registration", RequestParameters.Values.booleanAsInt(forceRegistration))
                .putParameter("token", token);
        // email is sent only when non-null, non-empty and not equal to "device_id" in any letter
        // case.
        if (email != null && email.length() > 0 && !email.equalsIgnoreCase("device_id")) {
            executable.putParameter("email", email);
        }
        // The callback is marked synchronous and the request goes through executeRequest. This is
        // the only call in the class that uses the executor's non-async path, and the modifiers
        // are still applied first.
        OperationStatusCallbackAdapter callback = new OperationStatusCallbackAdapter(statusReceiver);
        callback.makeSynchronous();
        executeRequest(requestId, executable, callback);
    }

    @RequestId("playlists")
    @Override
    public void getPlaylists(int startIndex, ContentReceiver<CODESPlaylist> contentReceiver) {
        // Sends only the paging offset. The response is delivered as a list of CODESPlaylist.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("start", startIndex);
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(contentReceiver));
    }

    @RequestId("playlists_add")
    @Override
    public void addContentToPlaylist(String playlistId, @Nullable String playlistType, String contentId, DataReceiver<Boolean> dataReceiver) {
        // Shares playlists_add with createPlaylist. This one sends parent_id and id, with
        // parent_type only when non-null, and reports a Boolean status through
        // OperationStatusCallbackAdapter.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("parent_id", playlistId)
                .putParameterIfNotNull("parent_type", playlistType)
                .putParameter("id", contentId);
        executeRequestAsync(requestId, executable, new OperationStatusCallbackAdapter(dataReceiver));
    }

    @RequestId("playlists_delete")
    @Override
    public void removeContentFromPlaylist(String playlistId, @Nullable String playlistType, String id, DataReceiver<PlaylistOperationResponse> dataReceiver) {
        // Same parameters as addContentToPlaylist, but the response is parsed into a
        // PlaylistOperationResponse rather than a Boolean.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("parent_id", playlistId)
                .putParameterIfNotNull("parent_type", playlistType)
                .putParameter("id", id);
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(PlaylistOperationResponse.class, dataReceiver));
    }

    @RequestId("permission_upload")
    @Override
    public void checkUploadPermissions(DataReceiver<PermissionCheckResult> resultReceiver) {
        // Sends no parameters of its own, and the response is parsed into a PermissionCheckResult.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest);
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(PermissionCheckResult.class, resultReceiver));
    }

    @RequestId("form_post_handler")
    @Override
    public void sendParentEmail(final String email, final String form, final String token, DataReceiver<PermissionCheckResult> resultReceiver) {
        // Shares form_post_handler with sendForm. Here the fields are fixed: email, token and
        // form.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("email", email)
                .putParameter("token", token)
                .putParameter("form", form);
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(PermissionCheckResult.class, resultReceiver));
    }

    @RequestId("form_post_handler")
    @Override
    public void sendForm(HashMap<String, String> formParams, String token, DataReceiver<PermissionCheckResult> resultReceiver) {
        // token is put before the form entries are copied. formParams must be non-null, and its
        // keys become parameter names as they are.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("token", token);
        for(Map.Entry<String, String> entry : formParams.entrySet()) {
            executable.putParameter(entry.getKey(), entry.getValue());
        }
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(PermissionCheckResult.class, resultReceiver));
    }

    @RequestId("form_get_handler")
    @Override
    public void getToken(DataReceiver<PermissionCheckResult> resultReceiver) {
        // The form parameter is fixed to "feedback". The result arrives as a
        // PermissionCheckResult, as with the two form posts.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("form", "feedback");
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(PermissionCheckResult.class, resultReceiver));
    }

    @RequestId("playlists_add")
    @Override
    public void createPlaylist(String playlistName, String id, DataReceiver<ExtendedPlaylist> dataReceiver) {
        // Shares playlists_add with addContentToPlaylist, but sends parent_name instead of
        // parent_id and parses the response into an ExtendedPlaylist.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("id", id)
                .putParameter("parent_name", playlistName);
        executeRequestAsync(requestId, executable, new DataCallbackAdapter<>(ExtendedPlaylist.class, dataReceiver));
    }

    @RequestId("upload_user_video")
    @Override
    public void uploadVideo(File sourceFile, String name, String description, FileUploadProgressListener progressListener, DataReceiver<Boolean> dataReceiver) {
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        // The multipart layout comes from the configured request's extended parameters: mime_type
        // gives the content type, name the part name and file_name the filename. The filename sent
        // is that configured value, not the name of sourceFile.
        Map<String, String> extendedParameters = networkRequest.getExtendedParameters();
        String contentType = extendedParameters.get("mime_type");
        String dataPartName = extendedParameters.get("name");
        String filename = extendedParameters.get("file_name");

        // buildFrom wraps the plain prototype, and the upload settings are set on the wrapper
        // before any parameters are added.
        RequestPrototype uploadRequest = UploadVideoRequestPrototype.buildFrom(executor.createRequestPrototype(networkRequest))
                .setContentType(contentType)
                .setProgressListener(progressListener)
                .setSourceFile(sourceFile)
                .setDataPartName(dataPartName)
                .setFilename(filename);
        // name and description are put on the wrapped prototype, the one that is executed.
        uploadRequest.putParameter("name", name)
                .putParameter("description", description);
        // The outcome of the upload reaches dataReceiver as a Boolean status.
        executeRequestAsync(requestId, uploadRequest, new OperationStatusCallbackAdapter(dataReceiver));
    }

    @RequestId("radio_like")
    @Override
    public void likeRadioTrack(String trackId, String provider, DataReceiver<Boolean> dataReceiver) {
        // Sends the track id and provider, and the outcome comes back as a Boolean status.
        final String requestId = new MethodLookup(){}.getRequestId();
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("track_id", trackId)
                .putParameter("provider", provider);
        executeRequestAsync(requestId, executable, new OperationStatusCallbackAdapter(dataReceiver));
    }

    @RequestId("radio_advance")
    @Override
    public void radioAdvance(String stationId, String stationProvider, boolean skip, boolean useMp3, ContentReceiver<RadioTrack> contentReceiver) {
        // Differs from radioPlay only in the id its annotation supplies. Both build the same
        // parameters in radioPlayOrAdvance.
        final String requestId = new MethodLookup(){}.getRequestId();
        radioPlayOrAdvance(requestId, stationId, stationProvider, skip, useMp3, contentReceiver);
    }

    @RequestId("radio_play")
    @Override
    public void radioPlay(String stationId, String stationProvider, boolean skip, boolean useMp3, ContentReceiver<RadioTrack> contentReceiver) {
        // The id must be read here, not inside radioPlayOrAdvance, because MethodLookup resolves
        // the method in which it is created.
        final String requestId = new MethodLookup(){}.getRequestId();
        radioPlayOrAdvance(requestId, stationId, stationProvider, skip, useMp3, contentReceiver);
    }

    @RequestId("messages")
    @Override
    public void getMessages(String context, ContentReceiver<Message> contentReceiver) {
        // Sends only the context string, and the response is delivered as a list of Message.
        String requestId = new MethodLookup(){}.getRequestId();
        NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype request = executor.createRequestPrototype(networkRequest)
                .putParameter("context", context);
        executeRequestAsync(requestId, request, new ContentCallbackAdapter<>(contentReceiver));
    }

    @Override
    public void loadInitialConfiguration(final DataReceiver<InitialConfiguration> dataReceiver) {
        // Built from a GetConfigurationRequest rather than looked up through requestProvider. It
        // passes an empty id to the modifiers instead of one read from an annotation.
        RequestPrototype executable = executor.createRequestPrototype(new GetConfigurationRequest());
        executeRequestAsync("", executable, new DataCallbackAdapter<>(InitialConfiguration.class, dataReceiver));
    }

    private void radioPlayOrAdvance(String requestId, String stationId, String stationProvider, boolean skip, boolean useMp3, ContentReceiver<RadioTrack> contentReceiver) {
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("station_id", stationId)
                .putParameter("provider", stationProvider)
                .putParameter("skip", RequestParameters.Values.booleanAsInt(skip))
                .putParameter("mp3", RequestParameters.Values.booleanAsInt(useMp3));
        executeRequestAsync(requestId, executable, new ContentCallbackAdapter<>(contentReceiver));
    }

    /**
     * Shared by jump, previous and next. A null content (a plain jump) sends no content parameters.
     * seconds_watched, delivery_format and video_encoding are omitted when null, whereas
     * incrementViews always puts them.
     */
    private RequestPrototype buildRequestForVideoNavigation(CODESContentObject content, String secondsWatched, String deliveryFormat, String videoEncoding, String requestId) {
        // max_res is put on every navigation request, including a jump with null content.
        final NetworkRequest networkRequest = requestProvider.provideRequest(requestId);
        RequestPrototype executable = executor.createRequestPrototype(networkRequest)
                .putParameter("max_res", deviceInfo.getMaxSupportedResolution());
        if (content != null) {
            executable.putParameterIfNotNull("parent_id", content.getParentId())
                    .putParameterIfNotNull("parent_type", content.getParentType())
                    .putParameterIfNotNull("id", content.getId());
            JSONObject eparams = new JSONObject();

            // The same merge as in incrementViews: an existing event_parameters string on the
            // prototype is parsed, and the keys below are written over it.
            if (executable.getParams().get("event_parameters") != null) {
                eparams = new JSONObject((String) executable.getParams().get("event_parameters"));
            }

            if(secondsWatched != null) {
                eparams.put("seconds_watched", secondsWatched);
            }
            // type is put as "video" for every content object. The video-specific keys follow only
            // when the object type is VIDEO, which is what makes the cast to Video hold.
            eparams.put("category", content.getCategory());
            eparams.put("type", "video");
            if(content.getType() == CODESObject.ObjectType.VIDEO) {
                Video video = (Video)content;
                eparams.put("video_type", video.getVideoType());
                eparams.put("duration", String.valueOf(video.getDuration()));
                // The three estimated_* fields are always the literal "-1", as in incrementViews.
                eparams.put("estimated_bandwidth", "-1");
                eparams.put("estimated_average_bitrate", "-1");
                eparams.put("estimated_downloaded_duration", "-1");
                if(deliveryFormat != null ) {
                    eparams.put("delivery_format", deliveryFormat);
                }
                if(videoEncoding != null) {
                    eparams.put("video_encoding", videoEncoding);
                }
            }

            // The merged object is put back under event_parameters, and only when content is
            // non-null.
            executable.putParameter("event_parameters", eparams);
        }
        return executable;
    }

    private void applyRequestModifiers(String id, RequestPrototype request) {
        // The modifiers are tried in list order and edit the same prototype in place, so a later
        // modifier sees the changes made by earlier ones. The id is the only input to
        // shouldBeApplied.
        StreamSupport.stream(requestModifiers)
                .filter(requestModifier -> requestModifier.shouldBeApplied(id))
                .forEachOrdered(requestModifier -> requestModifier.modifyRequest(request));
    }

    private void executeRequestAsync(String id, RequestPrototype request, Callback callback) {
        // The modifiers run after every parameter is set and just before hand-off, so they see the
        // final parameter set and can change it.
        applyRequestModifiers(id, request);
        executor.executeRequestAsync(request, callback);
    }

    private void executeRequest(String id, RequestPrototype request, Callback callback) {
        // The synchronous path applies the modifiers the same way before calling the executor.
        applyRequestModifiers(id, request);
        executor.executeRequest(request, callback);
    }

    // Reads the @RequestId value of the method in which the anonymous subclass is created.
    private static class MethodLookup {

        String getRequestId() {
            final Method method = getClass().getEnclosingMethod();
            final RequestId api = method.getAnnotation(RequestId.class);
            return api != null ? api.value() : "";
        }
    }
}
