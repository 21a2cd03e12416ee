package com.prinorix.network;

import android.support.annotation.Nullable;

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
import com.prinorix.network.request.NetworkRequestProvider;
import com.prinorix.network.request.RequestModifier;

import java.io.File;
import java.util.HashMap;

/**
 * Backend calls. Methods return nothing; where a call has a result, it reaches the receiver passed
 * in.
 */
public interface ApiClient
{
    NetworkRequestProvider getNetworkRequestProvider();

    void loadInitialConfiguration(DataReceiver<InitialConfiguration> completion);

    /**
     * Requests a list of the user's playlists.
     *
     * @param page            The one-indexed page of results to get
     * @param dataReceiver    The method that will receive the response
     */
    void getPlaylists(int page, ContentReceiver<CODESPlaylist> dataReceiver);

    void getPlaylistItems(String id, String sortOrder, HashMap<String, String> filters, int page, DataReceiver<ExtendedPlaylist> completion);

    /**
     * Requests a list of profile avatars.
     *
     * @param page            The one-indexed page of results to get
     * @param dataReceiver    The method that will receive the response
     */
    void getProfileAvatars(int page, ContentReceiver<Avatar> dataReceiver);

    /**
     * Method requests authentication.
     *
     * @param parameters   The parameters to be sent
     * @param dataReceiver The method that will receive the response
     */
    void authenticate(HashMap<String, String> parameters, DataReceiver<UserInfo> dataReceiver);

    /**
     * Method requests registration.
     *
     * @param parameters   The parameters to be sent
     * @param dataReceiver The method that will receive the response
     */
    void register(HashMap<String, String> parameters, DataReceiver<UserInfo> dataReceiver);

    /**
     * Method requests user profile name suggestions.
     *
     * @param dataReceiver The method that will receive the response
     */
    void getProfileNames(DataReceiver<UserNames> dataReceiver);

    /**
     * Method requests user profile information to be updated.
     *
     * @param name         The new profile name
     * @param avatarId     The id of the avatar image file
     * @param dataReceiver The method that will receive the response
     */
    void updateProfile(String name, String avatarId, DataReceiver<UserInfo> dataReceiver);

    /**
     * The receiver gets the benchmark id back together with either the raw JSON text or a failure
     * reason.
     */
    void sendGeneralAsyncRequest(int method, String requestEndPoint, GeneralAsyncRequestReceiver receiver);

    void findObjectById(String id, ContentReceiver<CODESObject> receiver);

    void getContentForJump(CODESContentObject video, String sectionId, String jumpType, String jumpData, ContentReceiver<CODESContentObject> receiver);

    void getPreviousContent(CODESContentObject currentVideo, String sectionId, String collectionId, String collectionType, ContentReceiver<CODESContentObject> receiver);

    void getNextContent(CODESContentObject currentVideo, String sectionId, String collectionId, String collectionType, ContentReceiver<CODESContentObject> receiver);

    void searchAll(String query, String list, int count, ContentReceiver<CODESObject> receiver);

    void searchGame(String query, int count, ContentReceiver<Game> dataReceiver);

    void searchBook(String query, int count, ContentReceiver<Book> dataReceiver);

    void searchStation(String query, int count, ContentReceiver<RadioStation> dataReceiver);

    void addContentToFavorites(String contentId, ContentReceiver<CODESContentObject> itemReceiver);

    void removeContentFromFavorites(String objectId, ContentReceiver<CODESContentObject> itemReceiver);

    void registerPushDevice(String token, String id, boolean enabled, DataReceiver<Boolean> dataReceiver);

    /**
     * type may be null.
     */
    void getSuggestionsForVideo(Video item, String section, @Nullable String type, int maxCount, DataReceiver<VideoSuggestions> completion);

    /**
     * Checks if the user has permission to upload videos.
     *
     * @param completion The method that will receive the response
     */
    void checkUploadPermissions(DataReceiver<PermissionCheckResult> completion);

    /**
     * The progress listener is separate from the completion receiver, which is called once with
     * the final result.
     */
    void uploadVideo(File file, String metadata, String sharing, FileUploadProgressListener progressListener, DataReceiver<Boolean> completion);

    void searchEpisode(String query, String showId, int maxCount, ContentReceiver<Video> dataReceiver);

    void createPlaylist(String name, String description, DataReceiver<ExtendedPlaylist> completion);

    /**
     * contentType may be null.
     */
    void addContentToPlaylist(String contentId, @Nullable String contentType, String playlistId, DataReceiver<Boolean> completion);

    /**
     * The response message tells the caller whether the playlist should be deleted, through
     * PlaylistOperationResponse.shouldDeletePlaylist.
     */
    void removeContentFromPlaylist(String contentId, @Nullable String contentType, String playlistId, DataReceiver<PlaylistOperationResponse> completion);

    void getAds(String context, DataReceiver<AdSet> completionHandler);

    /**
     * No receiver, so callers get no result or error from this call.
     */
    void shareApp(String bundle);

    /**
     * Ad events are reported without a receiver; callers learn nothing of success or failure.
     */
    void registerAdEvent(CODESContentObject item, Ad.EventType type, Ad.Event event, String remoteLocator, int adPosition);

    void registerVASTFill(CODESContentObject item, Ad.EventType type, String sectionId, boolean vertical, String remoteLocator);

    void sendForm(HashMap<String, String> parameters, String formId, DataReceiver<PermissionCheckResult> receiver);

    /**
     * Unlike the paged calls above, these two take an offset and a count rather than a page
     * number.
     */
    void getEpisodesForShow(String id, String itemId, HashMap<String, String> filters, int offset, String sortOrder, int count, DataReceiver<ShowAssets> completion);

    void getCollectionAssets(String collectionId, String collectionType, HashMap<String, String> filters, int offset, String sortOrder, int count, DataReceiver<ShowAssets> completion);

    /**
     * MessageManager.loadMessages passes its section name as context here.
     */
    void getMessages(String context, ContentReceiver<Message> receiver);

    void getToken(DataReceiver<PermissionCheckResult> completion);

    void sendParentEmail(String email, String session, String user, DataReceiver<PermissionCheckResult> completion);

    /**
     * The view counters, this one and the book and game variants, take no receiver and report no
     * result.
     */
    void incrementViews(Video video, int timeSpent, String sectionId, @Nullable String routeOrJson);

    void searchShow(String query, int maxCount, ContentReceiver<Show> receiver);

    void radioPlay(String stationId, String previousTrackId, boolean shouldReportPrevious, boolean shouldRefreshCache, ContentReceiver<RadioTrack> dataReceiver);

    void radioAdvance(String stationId, String trackId, boolean excludeExplicit, boolean shouldRefreshCache, ContentReceiver<RadioTrack> dataReceiver);

    void likeRadioTrack(String trackId, String reason, DataReceiver<Boolean> dataReceiver);

    void incrementBookViews(Book tag, int timeSpent);

    void incrementGameViews(Game game, int timeSpent);

    void registerRequestModifier(RequestModifier modifier);

    /**
     * Callback pair for sendGeneralAsyncRequest. Exactly one of the two methods is expected per
     * request.
     */
    interface GeneralAsyncRequestReceiver
    {
        void generalRequestSuccess(int benchmarkId, String json);

        void generalRequestFailure(int benchmarkId, String failureReason);
    }
}
