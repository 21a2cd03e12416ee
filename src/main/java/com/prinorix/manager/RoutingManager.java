/*
 * Keeps a process-wide stack of pending routes, each either a Uri or a content object, and
 * dispatches the top entry to a screen that implements IRouting. route(Context, Uri) pushes the
 * Uri and then calls performRoute, which reads the top entry, picks the IRouting call from the Uri
 * scheme (nav authorities go through parseNavScheme), and pops the entry. Content objects are
 * dispatched by their runtime type, and News or Character objects are forwarded to their first
 * package. Any scheme without its own case is sent to the API client as an id lookup. The result
 * comes back in onRouteObjectFound, which routes it with the IRouting saved in currentContext.
 */
package com.prinorix.manager;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Game;
import com.prinorix.entity.News;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.routing.IRouting;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.utils.DialogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

public class RoutingManager {


    private static final String DESTINATION_SCREEN = "destination_screen";
    public static final String SCHEME_NAV = "nav";
    public static final String SCHEME_SEARCH= "search";
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_APP = "app";
    public static final String SCHEME_APPS = "apps";
    public static final String SCHEME_WEB = "web";
    public static final String SCHEME_WEBS = "webs";
    public static final String SCHEME_FORM = "form";
    public static final String SCHEME_EPISODE = "episode";
    public static final String SCHEME_VIDEO = "video";
    public static final String SCHEME_COLLECTION = "collection";
    public static final String SCHEME_SHOW = "show";
    public static final String SCHEME_GAME = "game";
    public static final String SCHEME_BOOK = "book";
    public static final String SCHEME_STATION = "station";
    public static final String SCHEME_PLAYLIST = "playlist";
    public static final String SCHEME_SECTION = "section";
    /**
     * Schemes that isExternalLink reports as external; nav, search, form, section and the
     * content-type schemes are not in it.
     */
    private static final List<String> listExternalLinksList = Arrays.asList(SCHEME_HTTP, SCHEME_HTTPS, SCHEME_APP, SCHEME_APPS, SCHEME_WEB, SCHEME_WEBS);
    public static final String SCHEME_EASTER_EGG = "easteregg";
    /**
     * Holds Uri and CODESObject entries together; performRoute tells them apart with instanceof
     * and treats anything that is not a CODESObject as a Uri.
     */
    private Stack<Object> mStackRouting = new Stack<>();
    /**
     * Created on the first getInstance call; every public method is static and reaches the stack
     * and currentContext only through this one instance.
     */
    private static RoutingManager instance = null;
    /**
     * Set by performRoute just before an id lookup and read back by onRouteObjectFound; each
     * lookup overwrites it, and nothing here clears it.
     */
    private IRouting currentContext = null;

    /**
     * Lazily creates the single instance that owns the routing stack.
     */
    private static RoutingManager getInstance() {
        if (instance == null) {
            instance = new RoutingManager();
        }
        return instance;
    }

    public static final String AUTHORITY_SEARCH = "search";
    public static final String AUTHORITY_DISCOVER = "discover";
    public static final String AUTHORITY_CLOSE_APP =  "closeapp";
    public static final String AUTHORITY_TAB = "tab";
    public static final String AUTHORITY_TOOLS = "tools";
    public static final String AUTHORITY_MENU_CLOSE = "menuclose";
    public static final String AUTHORITY_NOW_PLAYING = "nowplaying";
    public static final String AUTHORITY_RADIO = "tgradio";
    public static final String AUTHORITY_PARENTAL_CONTROLS = "parentalcontrols";
    public static final String AUTHORITY_TOON_BOX = "toonbox";
    public static final String AUTHORITY_RATE = "rate";
    public static final String AUTHORITY_PREMIUM = "premium";
    public static final String AUTHORITY_REGISTER = "register";
    public static final String AUTHORITY_FAQ = "faq";
    public static final String AUTHORITY_ABOUT = "about";
    public static final String AUTHORITY_LOGIN = "login";
    public static final String AUTHORITY_RECORD = "record";
    public static final String AUTHORITY_FORGOT_PASSWORD = "forgotpassword";
    public static final String AUTHORITY_SHARE_WITH_A_FRIEND = "sharewithafriend";
    public static final String AUTHORITY_LOGOUT = "logout";
    public static final String AUTHORITY_WEB_SITE = "website";
    public static final String AUTHORITY_CONTACT = "contact";
    public static final String AUTHORITY_DOWNLOADS = "downloads";
    public static final String AUTHORITY_OFFLINE_MODE = "offline";
    public static final String AUTHORITY_UPGRADE = "upgrade";
    public static final String AUTHORITY_SECTION = "section";
    public static final String AUTHORITY_NO_REDIRECT = "noredirect";
    public static final String AUTHORITY_PROFILE = "profile";
    public static final String AUTHORITY_LOGIN_REGISTER = "loginregister";
    public static final String AUTHORITY_TERMS = "terms";
    public static final String AUTHORITY_PRIVACY = "privacy";
    public static final String AUTHORITY_FEEDBACK = "feedback";
    public static final String AUTHORITY_JUMP = "jump";

    /**
     * Returns false for a null or empty link without pushing anything; otherwise it parses the
     * string and delegates to the Uri overload.
     */
    public static boolean route(Context context, String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }

        return route(context, Uri.parse(link));
    }

    /**
     * The Uri is pushed before the context is checked, so with a context that does not implement
     * IRouting it stays on the stack and false is returned; a later performRoute call with an
     * IRouting context will dispatch it.
     */
    public static boolean route(Context context, Uri link) {
        addRoute(link);

        if (context != null && context instanceof IRouting) {
            performRoute(context);

            return true;
        }

        return false;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    public static boolean route(Context context, CODESObject object) {
        if (context != null && object != null) {

            IRouting routingContext = (IRouting) context;
            // Shows, collections and playlists all open the asset screen through the
            // CODESContentObject cast.
            if (object instanceof Show || object instanceof Collection || object instanceof CODESPlaylist){
                routingContext.openAssetFragment((CODESContentObject) object);
            }
            else if (object instanceof Video) {
                // The configured flag picks the episode detail screen over direct playback; when
                // the constant is absent it defaults to false and openEpisode is used.
                boolean showEpisodeAssetFragment = App.graph().configurationManager().getConfig().getConstants().getEpisodeDetailsViewEnabled().orElse(false);
                if (showEpisodeAssetFragment) {
                    routingContext.openEpisodeAssetFragment((Video) object);
                } else {
                    routingContext.openEpisode((Video) object);
                }
            }
            else if (object instanceof Book) {
                routingContext.openObject((CODESContentObject) object);
            }
            else if (object instanceof Game) {
                routingContext.openObject((CODESContentObject) object);
            }
            else if (object instanceof RadioStation) {
                routingContext.openStation((RadioStation) object);
            }
            else if (object instanceof News) {
                // A News item only forwards to its first package; with null or empty packages
                // nothing opens.
                if (((News) object).packages != null && !((News) object).packages.isEmpty()) {
                    CODESContentObject packageObject =  ((News) object).packages.get(0);
                    // Recursive call on the same overload, so the package is dispatched by its own
                    // type, for example a Video package opens an episode.
                    route (context, packageObject);
                }
            }
            else if (object instanceof com.prinorix.entity.Character) {
                if (((com.prinorix.entity.Character) object).packages != null && !((com.prinorix.entity.Character) object).packages.isEmpty()) {
                    CODESContentObject packageObject =  ((com.prinorix.entity.Character) object).packages.get(0);
                    route (context, packageObject);
                }

            }

        }

        return false;
    }

    /**
     * Stack.peek throws EmptyStackException when the stack is empty; performRoute checks isEmpty
     * before calling this.
     */
    public static Object getCurrentRouting() {
        Timber.d("getUri " + getInstance().mStackRouting.toString());
        return getInstance().mStackRouting.peek();
    }

    /**
     * Pushes without dispatching; nothing runs until performRoute is called with an IRouting
     * context.
     */
    public static void addRoute(@NonNull Uri currentRoutingUri) {
        Timber.d("addUri " + getInstance().mStackRouting.toString());
        getInstance().mStackRouting.push(currentRoutingUri);
    }

    /**
     * Pushes an object route that performRoute will pass to route(Context, CODESObject).
     */
    public static void addRoute(@NonNull CODESObject object) {
        Timber.d("addObjectRoute");
        getInstance().mStackRouting.push(object);
    }

    /**
     * Stack.pop throws EmptyStackException when the stack is empty.
     */
    public static void popRoute() {
        Timber.d("popRoute " + getInstance().mStackRouting.toString());

        getInstance().mStackRouting.pop();
    }

    public static void clear() {
        Timber.d("clearUri " + getInstance().mStackRouting.toString());
        getInstance().mStackRouting.clear();
    }

    public static boolean isEmpty() {
        Timber.d("emptyUri " + getInstance().mStackRouting.toString());
        return getInstance().mStackRouting.empty();
    }

    public static boolean isExternalLink(@NonNull String link) {
        return listExternalLinksList.contains(Uri.parse(link).getScheme());
    }

    /**
     * Handles only the top entry and pops it afterwards; any entries beneath it stay for later
     * calls.
     */
    public static void performRoute(@NonNull Context context) {
        if (!isEmpty()) {
            IRouting routingContext = (IRouting) context;
            // The cast gives null only when the context itself is null.
            if (routingContext != null) {

                if (getCurrentRouting() != null) {

                    // getCurrentRouting is called again for each check, and every call peeks at
                    // the same top entry.
                    if (getCurrentRouting() instanceof CODESObject) {
                        Timber.d("perform object route");
                        route(context, (CODESObject) getCurrentRouting());
                    }
                    else {
                        Uri currentUri = (Uri) getCurrentRouting();
                        Timber.d("navigate: %s", currentUri.toString());

                        switch (currentUri.getScheme()) {
                            case SCHEME_NAV:
                                parseNavScheme(routingContext, currentUri);
                                break;
                            case SCHEME_SEARCH:
                                routingContext.openSearch(currentUri.getAuthority(), null);
                                break;
                            case SCHEME_EASTER_EGG:
                                routingContext.easterEgg();
                                break;
                            case SCHEME_APP:
                            case SCHEME_APPS:
                                String fullAppScheme = currentUri.toString().replace(currentUri.getScheme() + "://", "");
                                if (fullAppScheme != null && fullAppScheme.startsWith(SCHEME_HTTP)){
                                    routingContext.openUrl(fullAppScheme);
                                }
                                else if (fullAppScheme != null) {
                                    routingContext.openApp(fullAppScheme);
                                }
                                break;
                            case SCHEME_WEB:
                            case SCHEME_WEBS:
                                // On TV, web links are shown as alert text with the host instead
                                // of being opened, and a host containing "password" selects the
                                // forgot-password title.
                                if (Common.isTV()) {
                                    if (currentUri.getAuthority().toLowerCase().contains("password")) {
                                        DialogUtils.showAlert(context, R.string.forgot_password, "To Reset Your Password Please Go To: \n"  + currentUri.getAuthority());
                                    }
                                    else {
                                        DialogUtils.showAlert(context, R.string.hey, currentUri.getAuthority());
                                    }
                                }
                                else {
                                    String schemeString = currentUri.getScheme() + "://";
                                    String fullScheme = currentUri.toString().replace(schemeString, "").replace("%3A%2F%2F", "://").replace("%2F", "/");

                                    // A second path component of "0" opens the link outside the app
                                    boolean inApp = true;
                                    int index = fullScheme.indexOf("/");
                                    if (index > -1) {
                                        String[] fullSchemeSplit = fullScheme.split("/");
                                        if (fullSchemeSplit.length > 1 && fullSchemeSplit[1].equalsIgnoreCase("0")) {
                                            inApp = false;
                                        }
                                    }

                                    if (currentUri.getScheme().equalsIgnoreCase(SCHEME_WEB) && fullScheme.indexOf("http://") == -1 && fullScheme.indexOf("https://") == -1)
                                    {
                                        fullScheme = "http://" + fullScheme;
                                    }
                                    if (currentUri.getScheme().equalsIgnoreCase(SCHEME_WEBS) && fullScheme.indexOf("https://") == -1 && fullScheme.indexOf("http://") == -1)
                                    {
                                        fullScheme = "https://" + fullScheme;
                                    }

                                    // In-app links use openWebLink; links marked with "0" use
                                    // openUrl.
                                    if (inApp) {
                                        routingContext.openWebLink(fullScheme);
                                    }
                                    else {
                                        routingContext.openUrl(fullScheme);
                                    }
                                }
                                break;
                            case SCHEME_HTTP:
                            case SCHEME_HTTPS:
                                // Same TV behavior as the web schemes: the host is shown in an
                                // alert instead of being opened.
                                if (Common.isTV()) {
                                    if (currentUri.getAuthority().toLowerCase().contains("password")) {
                                        DialogUtils.showAlert(context, R.string.forgot_password, "To Reset Your Password Please Go To: \n"  + currentUri.getAuthority());
                                    }
                                    else {
                                        DialogUtils.showAlert(context, R.string.hey, currentUri.getAuthority());
                                    }
                                }
                                else {
                                    // On other devices the whole Uri string, scheme included, is
                                    // passed to openUrl unchanged.
                                    routingContext.openUrl(currentUri.toString());
                                }
                                break;
                            case SCHEME_FORM:
                                routingContext.openForm(currentUri.getAuthority());
                                break;
                            case SCHEME_SECTION:

                                if (RoutingManager.isNumeric(currentUri.getAuthority())) {
                                    try {
                                        routingContext.goToSection(Integer.parseInt(currentUri.getAuthority()));
                                    } catch (NumberFormatException e) {
                                        Timber.e(e);
                                    }
                                }
                                else {
                                    // A non-numeric authority is matched case-insensitively
                                    // against the configured section names. The first match passes
                                    // its list position to goToSection; with no match or no
                                    // section list, nothing happens.
                                    List<Section> sections = App.graph().configurationManager().getConfig().getConfiguration().getSections();
                                    if (sections != null) {
                                        for (int i = 0; i < sections.size(); i++) {
                                            Section section = sections.get(i);
                                            if (section.getSection().equalsIgnoreCase(currentUri.getAuthority())) {
                                                routingContext.goToSection(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                // Any other scheme is treated as "<type>://<objectId>" and looked up on the server
                                if (currentUri.toString().contains("://")) {
                                    String[] uriArray = currentUri.toString().split("://");
                                    if (uriArray.length > 1) {
                                        String idString = uriArray[1];
                                        // Saved so the lookup callback can route the found object
                                        // to this screen.
                                        getInstance().currentContext = routingContext;
                                        App.graph().apiClient().findObjectById(idString, RoutingManager::onRouteObjectFound);
                                    }
                                }
                                break;
                        }
                    }

                    // Pops the top entry after dispatch for every scheme, including those that
                    // start an id lookup; the object found by that lookup is routed by
                    // onRouteObjectFound and is never pushed.
                    popRoute();
                }
            }
        }
    }

    /**
     * True for anything Double.parseDouble accepts, such as "3", "-1.5" or "1e2", not only for
     * whole numbers.
     */
    public static boolean isNumeric(String str) {
        boolean isNumeric = false;
        try {
            Double.parseDouble(str);
            isNumeric = true;
        } catch(NumberFormatException e) {
        }
        return isNumeric;
    }


    /**
     * Callback for the id lookup. It does nothing when currentContext is unset, routes only the
     * first returned item, and does nothing when the result is empty.
     */
    static void onRouteObjectFound(ContentResponseContainer<CODESObject> codesObjectContentResponseContainer) {
        if (getInstance().currentContext != null) {
            try {
                // getData can throw DataRequestException; a ClassCastException from this cast or
                // from the IRouting cast inside route is also caught and logged.
                codesObjectContentResponseContainer.getData().getFirstItem().ifPresent(
                    obj -> {
                        RoutingManager.route((Context) getInstance().currentContext, obj);
                    }
                );

            } catch (DataRequestException dre) {
                Timber.e(dre);
            } catch (ClassCastException cc) {
                Timber.e(cc);
            }
        }
    }

    /**
     * Dispatches a nav Uri by its authority; an authority with no matching case, including
     * discover and menuclose, opens nothing.
     */
    private static void parseNavScheme(@NonNull IRouting routingContext, @NonNull Uri schemeUri) {
        switch (schemeUri.getAuthority()) {
            case AUTHORITY_TOOLS:
                routingContext.openDrawer();
            break;
            case AUTHORITY_DISCOVER:
                // None
                break;
            case AUTHORITY_CLOSE_APP:
                routingContext.closeApp();
                break;
            case AUTHORITY_TAB:
            case AUTHORITY_SECTION:
                if (schemeUri.getPathSegments() != null && schemeUri.getPathSegments().size() > 0) {
                    String tab = schemeUri.getPathSegments().get(0);

                    if (TextUtils.isDigitsOnly(tab)) {
                        routingContext.goToSection(Integer.parseInt(tab));
                    }
                }

                break;
            case AUTHORITY_MENU_CLOSE:
                // None
                break;
            case AUTHORITY_RADIO:
                routingContext.openRadio();
            break;
            case AUTHORITY_NOW_PLAYING:
                routingContext.openNowPlaying();
            break;
            case AUTHORITY_RECORD:
                routingContext.openRecordingActivity();
            break;
            case AUTHORITY_PARENTAL_CONTROLS:
                routingContext.openParentalControls();
            break;
            // These literals are the same values as AUTHORITY_REGISTER, AUTHORITY_LOGIN and
            // AUTHORITY_LOGIN_REGISTER; login and loginregister both open the login screen.
            case "register":
                routingContext.openRegister();
            break;
            case "login":
            case "loginregister":
                routingContext.openLogin();
            break;
            case AUTHORITY_LOGOUT:
                routingContext.logout();
                break;
            case AUTHORITY_FORGOT_PASSWORD:
                routingContext.openForgotPassword();
                break;
            case AUTHORITY_RATE:
                routingContext.rate();
            break;
            case AUTHORITY_TERMS:
            case AUTHORITY_FAQ:
            case AUTHORITY_ABOUT:
            case AUTHORITY_PRIVACY:
                // The authority itself, such as "terms" or "faq", is the key passed to
                // openWebViewByRoute.
                routingContext.openWebViewByRoute(schemeUri.getAuthority());
            break;
            case AUTHORITY_PREMIUM:
                routingContext.openPremium();
            break;
            case AUTHORITY_UPGRADE:
                // The upgrade route always passes "video" as its argument.
                routingContext.openUpgradeToPremium("video");
            break;
            case AUTHORITY_TOON_BOX:
            case AUTHORITY_DOWNLOADS:
                routingContext.openDownloads();
            break;
            case AUTHORITY_SHARE_WITH_A_FRIEND:
                routingContext.openShareWithFriendsDialog();
            break;

            case AUTHORITY_WEB_SITE:
                routingContext.openWebSite();
            break;
            case AUTHORITY_CONTACT:
            case AUTHORITY_FEEDBACK:
                routingContext.openContactUs();
            break;
            case AUTHORITY_OFFLINE_MODE:
                routingContext.openOfflineMode();
            break;
            case AUTHORITY_NO_REDIRECT:
                // App will not redirect from that view.
            break;
            case AUTHORITY_PROFILE:
                // With the profile flag off or absent, the register screen opens instead of the
                // profile.
                boolean isProfileEnabled = ConfigurationManager.getConstants().getProfileEnabled().orElse(false);
                if (isProfileEnabled)
                    routingContext.openProfile();
                else
                    routingContext.openRegister();
            break;
            case AUTHORITY_JUMP:
                // The authority passed here is always "jump", since that is the value this case
                // matched.
                routingContext.jump(schemeUri.getAuthority());
            break;
            case AUTHORITY_SEARCH:
                String keySearchWord = null;

                if (schemeUri.getPathSegments() != null && schemeUri.getPathSegments().size() > 0) {
                    keySearchWord = schemeUri.getPathSegments().get(0);
                }

                routingContext.openSearch("", keySearchWord);
            break;
            default:
                // None
        }
    }
}
