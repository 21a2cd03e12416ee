/*
 * Requests arrive in exchange, which merges the query parameters with a form-encoded body, turns
 * auth_token into a username through tokens, and calls route while holding the server's own lock,
 * so the four pool threads never work on the maps at the same time. route serves generated files
 * by path prefix and API calls by exact path. Handlers give back either a ready Reply or a
 * JsonObject, whose status becomes the error code when it holds one, and a RuntimeException or
 * IOException becomes a 500 reply. load needs base set first, since every URL it stores starts
 * with it, and lists are sliced by page using start and max (20 by default). Pushes, shares, ad
 * events, submitted forms and uploads are all kept in received, which /api/received returns.
 */
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's content server: answers getconfiguration and every request id of the
 * settings plists on 127.0.0.1, computing each answer from data.json and the users, tokens,
 * favorites, playlists, recents, radio positions and uploads it keeps while running. Pictures and
 * media are small generated placeholders (PNG, WAV, ZIP).
 */
public final class ContentServer {

    private static final Gson GSON = new Gson();
    private static final int PAGE_SIZE = 20;
    private static final long TOKEN_LIFE = 30L * 24 * 3600;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String base;
    private final JsonObject data;
    private final Path uploads;
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> tracks = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> formTokens = new HashMap<>();
    private final Map<String, List<String>> favorites = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> recents = new HashMap<>();
    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    private final Map<String, Integer> radioPositions = new HashMap<>();
    private final Map<String, Deque<Long>> skips = new HashMap<>();
    private final Map<String, Set<String>> radioDevices = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final List<Map<String, String>> received = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 100;

    public ContentServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        InputStream in = ContentServer.class.getResourceAsStream("data.json");
        try (InputStreamReader reader = new InputStreamReader(in != null ? in : Files.newInputStream(Paths.get("stubs/contentserver/data.json")), UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        uploads = Files.createTempDirectory("contentserver-uploads");
        load();
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
    }

    public static ContentServer start(int port) throws IOException {
        ContentServer server = new ContentServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("content server on " + server.base);
    }

    private void load() {
        for (JsonElement e : data.getAsJsonArray("shows")) {
            JsonObject show = e.getAsJsonObject();
            JsonArray episodes = show.getAsJsonArray("episodes");
            Set<String> seasons = new LinkedHashSet<>();
            episodes.forEach(x -> seasons.add(str(x.getAsJsonObject(), "season")));
            JsonArray groups = new JsonArray();
            seasons.forEach(s -> groups.add(obj("group_title", "Season " + s, "group_by", "season", "group_filter", s)));
            put(content("show", show, "year", str(show, "year"), "groups", groups, "child_count", String.valueOf(episodes.size()), "res_flags", "HD"));
            for (JsonElement x : episodes) {
                JsonObject ep = x.getAsJsonObject();
                String id = str(ep, "id");
                put(content("video", ep, "parent_id", str(show, "id"), "parent_type", "show", "parent_name", str(show, "name"),
                        "category", str(show, "category"), "year", str(show, "year"), "season", str(ep, "season"),
                        "video_url", base + "/media/" + id + ".wav", "progressive_url", base + "/media/" + id + ".wav",
                        "download_url", base + "/media/" + id + ".wav", "duration", ep.get("duration"), "format", "standard",
                        "res_flags", "HD", "video_type", ep.has("video_type") ? str(ep, "video_type") : "episode", "show_info", obj("season_num", str(ep, "season"), "episode_num", str(ep, "episode"))));
            }
        }
        for (JsonElement e : data.getAsJsonArray("collections")) {
            JsonObject c = e.getAsJsonObject();
            put(content("collection", c, "child_count", String.valueOf(c.getAsJsonArray("items").size()), "items", c.get("items")));
        }
        for (JsonElement e : data.getAsJsonArray("games")) {
            JsonObject g = e.getAsJsonObject();
            put(content("game", g, "url", base + "/games/" + str(g, "id") + ".html", "orientation", str(g, "orientation"), "width", str(g, "width"), "height", str(g, "height")));
        }
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            put(content("book", b, "url", base + "/books/" + str(b, "id") + ".zip", "version", "1", "orientation", 1,
                    "width", 1024, "height", 768, "splash_url", base + "/media/" + str(b, "id") + "-splash.png", "pages", b.get("pages")));
        }
        for (JsonElement e : data.getAsJsonArray("stations")) {
            JsonObject st = e.getAsJsonObject();
            String stationId = str(st, "id");
            put(content("station", st, "age_restricted", bool(st, "age_restricted")));
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement t : st.getAsJsonArray("tracks")) {
                JsonObject track = t.getAsJsonObject();
                String id = str(track, "id");
                list.add(obj("type", "track", "track_id", id, "station_id", stationId, "name", str(track, "name"), "artist", str(track, "artist"),
                        "album", str(track, "album"), "thumbnail_url", base + "/media/" + id + ".png", "track_url", base + "/media/" + id + ".wav",
                        "duration", track.get("duration")));
            }
            tracks.put(stationId, list);
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.addProperty("uid", String.valueOf(nextId++));
            u.addProperty("created", now() - 86400 * (u.has("days_old") ? u.get("days_old").getAsLong() : 0));
            users.put(str(u, "username"), u);
            u.addProperty("uploadConsent", true);
        }
        data.getAsJsonObject("favorites").entrySet().forEach(f -> favorites.put(f.getKey(), strings(f.getValue().getAsJsonArray())));
        data.getAsJsonArray("playlists").forEach(p -> playlists.put(str(p.getAsJsonObject(), "id"), p.getAsJsonObject().deepCopy()));
    }

    private void put(JsonObject o) {
        items.put(str(o, "id"), o);
    }

    private JsonObject content(String type, JsonObject src, Object... extra) {
        String id = str(src, "id");
        JsonObject o = obj("type", type, "id", id, "primary_id", id, "name", str(src, "name"),
                "long_description", str(src, "description"), "short_description", str(src, "description"),
                "category", src.has("category") ? str(src, "category") : "0", "thumbnail_url", base + "/media/" + id + ".png",
                "widescreen_thumbnail_url", base + "/media/" + id + "-wide.png", "approved", "true",
                "premium_content", String.valueOf(bool(src, "premium")), "has_ads", String.valueOf(bool(src, "ads")), "featured", bool(src, "featured"),
                "age_restricted", bool(src, "age_restricted"));
        for (int i = 0; i < extra.length; i += 2) {
            o.add((String) extra[i], tree(extra[i + 1]));
        }
        return o;
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(params(new String(body, UTF_8)));
        }
        Reply reply;
        try {
            synchronized (this) {
                Object r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p, tokens.get(p.get("auth_token")), contentType, body);
                reply = r instanceof Reply ? (Reply) r : json((JsonObject) r);
            }
        } catch (RuntimeException | IOException e) {
            reply = json(error(500, "General Error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Object route(String method, String path, Map<String, String> p, String user, String contentType, byte[] body) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        String name = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
        if (path.startsWith("/media/")) return media(name, file.substring(name.length()));
        if (path.startsWith("/vast/")) return vast(name, p.get("pingback_key"));
        if (path.startsWith("/games/") && items.containsKey(name)) return html(str(items.get(name), "name"), game(items.get(name)));
        if (path.startsWith("/books/") && items.containsKey(name)) return new Reply(200, "application/zip", book(items.get(name)));
        if (path.equals("/static/checkout")) return html("Checkout", "<p>Products: " + p.get("products") + "</p><p>Payments are not available here, so nothing was bought or charged.</p>");
        if (path.startsWith("/static/") && data.getAsJsonObject("pages").has(name)) return html(name, "<p>" + str(data.getAsJsonObject("pages"), name) + "</p>");
        switch (path) {
            case "/getconfiguration": return obj("objects", user == null ? new JsonArray() : arr(userInfo(users.get(user), p.get("auth_token"))),
                    "messagesOn", data.get("messagesOn"), "services", data.get("services"), "refresh_interval", data.get("refresh_interval"));
            case "/api/login": return login(p);
            case "/api/register": return register(p);
            case "/api/profile": return profile(p, user);
            case "/api/avatars": return page(avatars(), p);
            case "/api/names": return data.getAsJsonObject("names");
            case "/api/objects": return page(select(p), p);
            case "/api/search": return page(p.containsKey("id") ? find(p.get("id")) : search(p), p);
            case "/api/assets": return assets(p, user);
            case "/api/finish": return finish(p);
            case "/api/next": return neighbour(p, user, 1);
            case "/api/previous": return neighbour(p, user, -1);
            case "/api/jump": return jump(p);
            case "/api/views": return view(p, user);
            case "/api/recent": return user == null ? error(401, "Not logged in") : page(recent(user), p);
            case "/api/favorites": return favorites(p, user, null);
            case "/api/favorites/add": return favorites(p, user, true);
            case "/api/favorites/delete": return favorites(p, user, false);
            case "/api/playlists": return user == null ? error(401, "Not logged in") : page(userPlaylists(user), p);
            case "/api/playlists/add": return addToPlaylist(p, user);
            case "/api/playlists/delete": return removeFromPlaylist(p, user);
            // Accounts registered in the app are children's: their uploads wait for a parent's consent.
            case "/api/permission": return permission(p.get("permission"), user != null && bool(users.get(user), "uploadConsent"));
            case "/api/form": return "POST".equals(method) ? submitForm(p) : permission(p.get("form"), true);
            case "/api/upload": return upload(p, user, contentType, body);
            case "/api/radio/play": return radio(p, user, false);
            case "/api/radio/advance": return radio(p, user, true);
            case "/api/radio/like": return like(p, user);
            case "/api/messages": return page(messages(p.get("context")), p);
            case "/api/ads": return ads(p, user);
            case "/api/versions": return versions();
            case "/api/received": return obj("received", received);
            case "/api/adevent":
            case "/api/push":
            case "/api/share":
                received.add(p);
                return obj("status", "ok", "received", received.size());
            default: return error(404, "Unknown endpoint " + path);
        }
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject u = users.get(p.get("username"));
        if (u == null || !str(u, "password").equals(p.get("password"))) return error(401, "Invalid username/password.");
        return session(u);
    }

    private JsonObject register(Map<String, String> p) {
        String username = p.get("username");
        if (isBlank(username) || isBlank(p.get("password"))) return error(400, "Username and password are required");
        if (users.containsKey(username)) return error(409, "Username is taken");
        JsonObject u = obj("username", username, "password", p.get("password"), "avatarId", isBlank(p.get("avatar")) ? "a1" : p.get("avatar"), "permission", "", "uid", String.valueOf(nextId++), "created", now(),
                "screenName", isBlank(p.get("screenname")) ? username.replaceAll("@.*", "") : p.get("screenname"));
        users.put(username, u);
        return session(u);
    }

    private JsonObject session(JsonObject u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(u, "username"));
        return userInfo(u, token);
    }

    private JsonObject userInfo(JsonObject u, String token) {
        return obj("username", str(u, "username"), "uid", str(u, "uid"), "profileId", str(u, "uid"), "created", u.get("created"),
                "changed", u.has("changed") ? u.get("changed") : u.get("created"), "avatarId", str(u, "avatarId"),
                "avatar", base + "/media/" + str(u, "avatarId") + ".png", "screenName", str(u, "screenName"),
                "authToken", token, "expires", TOKEN_LIFE, "userPermission", str(u, "permission"));
    }

    private JsonObject profile(Map<String, String> p, String user) {
        if (user == null) return error(401, "Not logged in");
        JsonObject u = users.get(user);
        if (!isBlank(p.get("screenname"))) u.addProperty("screenName", p.get("screenname"));
        if (!isBlank(p.get("avatar"))) u.addProperty("avatarId", p.get("avatar"));
        u.addProperty("changed", now());
        return userInfo(u, p.get("auth_token"));
    }

    private List<JsonObject> avatars() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("avatars")) {
            String id = str(e.getAsJsonObject(), "id");
            list.add(obj("type", "avatar", "avatarId", id, "avatarName", str(e.getAsJsonObject(), "name"), "thumbnail_url", base + "/media/" + id + ".png", "category", "avatars"));
        }
        return list;
    }

    /** Rows: type is a comma list of types, filter "featured" keeps featured items, category one category, video_type non_episode all but episodes. */
    private List<JsonObject> select(Map<String, String> p) {
        Set<String> types = p.get("type") == null || "all".equals(p.get("type")) ? null : new HashSet<>(Arrays.asList(p.get("type").split(",")));
        Predicate<JsonObject> keep = o -> (types == null || types.contains(str(o, "type")))
                && (!"featured".equals(p.get("filter")) || bool(o, "featured"))
                && (p.get("category") == null || p.get("category").equals(str(o, "category")))
                && (p.get("video_type") == null || p.get("video_type").equals(str(o, "video_type"))
                    || "non_episode".equals(p.get("video_type")) && !"episode".equals(str(o, "video_type")));
        return items.values().stream().filter(keep).collect(Collectors.toList());
    }

    private List<JsonObject> search(Map<String, String> p) {
        Map<String, String> q = new HashMap<>(p);
        if (q.get("type") == null && q.get("filter") != null && !"featured".equals(q.get("filter"))) q.put("type", q.remove("filter"));
        String key = p.getOrDefault("key", "").toLowerCase();
        return select(q).stream().filter(o -> (str(o, "name") + " " + str(o, "long_description")).toLowerCase().contains(key)).collect(Collectors.toList());
    }

    private List<JsonObject> find(String id) {
        JsonObject o = items.containsKey(id) ? items.get(id) : playlists.containsKey(id) ? playlist(playlists.get(id)) : null;
        return o == null ? new ArrayList<>() : List.of(o);
    }

    /** Episodes of a show (by group), items of a collection, or videos of one of the user's playlists. */
    private JsonObject assets(Map<String, String> p, String user) {
        String parent = p.get("parent_id");
        if (playlists.containsKey(parent)) {
            JsonObject pl = playlists.get(parent);
            if (!str(pl, "owner").equals(user)) return error(403, "This playlist belongs to another user");
            JsonObject answer = page(children(parent), p);
            answer.add("playlist", playlist(pl));
            answer.addProperty("userPermission", str(users.get(user), "permission"));
            return answer;
        }
        if (!items.containsKey(parent)) return error(404, "Unknown item " + parent);
        String groupBy = p.get("group_by");
        List<JsonObject> list = children(parent).stream()
                .filter(o -> isBlank(groupBy) || "null".equals(groupBy) || String.valueOf(p.get("group_filter")).equals(str(o, groupBy)))
                .collect(Collectors.toList());
        JsonObject answer = page(list, p);
        if ("1".equals(p.get("getrelatedobjects"))) {
            answer.add("suggested", obj("objects", related(parent, num(p.get("r_max"), 6))));
        }
        return answer;
    }

    private List<JsonObject> children(String parent) {
        boolean playlist = playlists.containsKey(parent);
        JsonObject holder = playlist ? playlists.get(parent) : items.get(parent);
        List<JsonObject> list = new ArrayList<>();
        if (holder != null && !holder.has("items")) {
            items.values().stream().filter(o -> parent.equals(str(o, "parent_id"))).forEach(list::add);
        } else if (holder != null) {
            for (String id : strings(holder.getAsJsonArray("items"))) {
                JsonObject o = items.get(id).deepCopy();
                o.addProperty("parent_id", parent);
                o.addProperty("parent_type", playlist ? "playlist" : str(holder, "type"));
                o.addProperty("parent_name", str(holder, "name"));
                list.add(o);
            }
        }
        return list;
    }

    /** Other shows, those of the same category first. */
    private List<JsonObject> related(String id, int max) {
        String show = "video".equals(str(items.get(id), "type")) ? str(items.get(id), "parent_id") : id;
        String category = String.valueOf(str(items.get(show), "category"));
        return items.values().stream().filter(o -> "show".equals(str(o, "type")) && !show.equals(str(o, "id")))
                .sorted(Comparator.comparing(o -> !category.equals(str(o, "category")))).limit(max).collect(Collectors.toList());
    }

    private JsonObject finish(Map<String, String> p) {
        JsonObject video = items.get(p.get("id"));
        if (video == null) return error(404, "Unknown video " + p.get("id"));
        String parent = p.getOrDefault("parent_id", "");
        boolean known = items.containsKey(parent) || playlists.containsKey(parent);
        List<JsonObject> next = step(children(known ? parent : str(video, "parent_id")), p.get("id"), 1);
        return obj("next", obj("objects", next), "suggested", obj("objects", related(p.get("id"), 6)));
    }

    private JsonObject neighbour(Map<String, String> p, String user, int direction) {
        String parent = p.get("parent_id");
        if (parent == null || !(items.containsKey(parent) || playlists.containsKey(parent))) return error(404, "Unknown parent " + parent);
        if (playlists.containsKey(parent) && !str(playlists.get(parent), "owner").equals(user)) return error(403, "This playlist belongs to another user");
        return page(step(children(parent), p.get("id"), direction), p);
    }

    private List<JsonObject> step(List<JsonObject> list, String id, int direction) {
        for (int i = 0; i < list.size(); i++) {
            if (str(list.get(i), "id").equals(id) && i + direction >= 0 && i + direction < list.size()) return List.of(list.get(i + direction));
        }
        return new ArrayList<>();
    }

    private JsonObject jump(Map<String, String> p) {
        List<JsonObject> videos = select(Map.of("type", "video")).stream().filter(o -> !str(o, "id").equals(p.get("id"))).collect(Collectors.toList());
        return page(List.of(videos.get(random.nextInt(videos.size()))), p);
    }

    private JsonObject view(Map<String, String> p, String user) {
        String id = p.get("id");
        if (!items.containsKey(id)) return error(404, "Unknown item " + id);
        views.merge(id, 1, Integer::sum);
        if (user != null && Set.of("video", "book", "show").contains(str(items.get(id), "type"))) {
            LinkedHashMap<String, Long> list = recents.computeIfAbsent(user, u -> new LinkedHashMap<>());
            list.remove(id);
            list.put(id, secondsWatched(p.get("event_parameters")));
        }
        return obj("status", "ok", "views", views.get(id));
    }

    private List<JsonObject> recent(String user) {
        List<JsonObject> list = new ArrayList<>();
        recents.getOrDefault(user, new LinkedHashMap<>()).forEach((id, time) -> {
            JsonObject o = items.get(id).deepCopy();
            o.addProperty("last_watched", time);
            list.add(0, o);
        });
        return list;
    }

    /** Where the user left off, which recents answer as last_watched: the seconds the view reported. */
    private static long secondsWatched(String eventParameters) {
        try {
            return JsonParser.parseString(eventParameters).getAsJsonObject().get("seconds_watched").getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private JsonObject favorites(Map<String, String> p, String user, Boolean add) {
        if (user == null) return error(401, "Not logged in");
        List<String> list = favorites.computeIfAbsent(user, u -> new ArrayList<>());
        String id = p.get("id");
        if (add != null && !"video".equals(str(items.get(id), "type"))) return error(400, "Only videos can be favorites");
        if (Boolean.TRUE.equals(add) && !list.contains(id)) list.add(id);
        if (Boolean.FALSE.equals(add)) list.remove(id);
        return page(list.stream().map(items::get).collect(Collectors.toList()), p);
    }

    private List<JsonObject> userPlaylists(String user) {
        return playlists.values().stream().filter(pl -> user.equals(str(pl, "owner"))).map(this::playlist).collect(Collectors.toList());
    }

    private JsonObject playlist(JsonObject pl) {
        List<String> ids = strings(pl.getAsJsonArray("items"));
        String id = str(pl, "id");
        String cover = ids.isEmpty() ? id : ids.get(0);
        return obj("type", "playlist", "id", id, "primary_id", id, "name", str(pl, "name"), "category", "playlists",
                "child_count", String.valueOf(ids.size()), "thumbnail_url", base + "/media/" + cover + ".png",
                "widescreen_thumbnail_url", base + "/media/" + cover + "-wide.png",
                "totalDuration", ids.stream().mapToLong(i -> items.get(i).get("duration").getAsLong()).sum());
    }

    private JsonObject addToPlaylist(Map<String, String> p, String user) {
        if (user == null) return error(401, "Not logged in");
        String id = p.get("id");
        if (!items.containsKey(id) || !"video".equals(str(items.get(id), "type"))) return error(400, "Only videos can go in a playlist");
        JsonObject pl;
        if (p.get("parent_name") != null) {
            pl = obj("id", "p" + nextId++, "owner", user, "name", p.get("parent_name"), "items", new JsonArray());
            playlists.put(str(pl, "id"), pl);
        } else {
            pl = playlists.get(p.get("parent_id"));
            if (pl == null || !user.equals(str(pl, "owner"))) return error(404, "Unknown playlist " + p.get("parent_id"));
        }
        if (!strings(pl.getAsJsonArray("items")).contains(id)) pl.getAsJsonArray("items").add(id);
        Map<String, String> first = new HashMap<>(p);
        first.put("parent_id", str(pl, "id"));
        first.put("start", "0");
        return assets(first, user);
    }

    private JsonObject removeFromPlaylist(Map<String, String> p, String user) {
        JsonObject pl = playlists.get(p.get("parent_id"));
        if (user == null) return error(401, "Not logged in");
        if (pl == null || !user.equals(str(pl, "owner"))) return error(404, "Unknown playlist " + p.get("parent_id"));
        List<String> ids = strings(pl.getAsJsonArray("items"));
        ids.remove(p.get("id"));
        pl.add("items", tree(ids));
        if (ids.isEmpty()) {
            playlists.remove(str(pl, "id"));
            return obj("objects", new JsonArray(), "msg", "Removed the last item, so the playlist was deleted");
        }
        return obj("objects", arr(playlist(pl)), "msg", "Removed from " + str(pl, "name"));
    }

    private JsonObject permission(String name, boolean allowed) {
        String token = UUID.randomUUID().toString();
        // A refused permission's form (a parent's approval) is sent with its token too.
        formTokens.put(token, name);
        return obj("permission", name, "allowed", allowed, "form", obj("name", name, "token", token));
    }

    private JsonObject submitForm(Map<String, String> p) {
        String form = formTokens.remove(String.valueOf(p.get("token")));
        if (form == null) return error(400, "Invalid form token");
        received.add(p);
        return permission(form, true);
    }

    private JsonObject upload(Map<String, String> p, String user, String contentType, byte[] body) throws IOException {
        if (user == null) return error(401, "Not logged in");
        String s = new String(body, ISO_8859_1);
        int part = s.indexOf("filename=");
        if (contentType == null || !contentType.contains("boundary=") || part < 0) return error(400, "No file in the upload");
        int start = s.indexOf("\r\n\r\n", part) + 4;
        int end = s.indexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9), start);
        String id = "u" + nextId++;
        Files.write(uploads.resolve(id + ".mp4"), Arrays.copyOfRange(body, start, end));
        Map<String, String> record = new HashMap<>(p);
        record.put("file", uploads.resolve(id + ".mp4").toString());
        received.add(record);
        return obj("status", "ok", "id", id);
    }

    /**
     * play answers the current track of the station, advance moves on; skips are limited per hour,
     * an account's free radio ends after its trial days and plays on a limited number of devices.
     */
    private JsonObject radio(Map<String, String> p, String user, boolean advance) {
        List<JsonObject> list = tracks.get(p.get("station_id"));
        if (list == null) return error(404, "General Error: unknown station " + p.get("station_id"));
        String listener = user != null ? user : p.get("device_id");
        JsonObject rules = data.getAsJsonObject("radio");
        JsonObject account = user != null ? users.get(user) : null;
        if (account != null && !str(account, "permission").contains("RD")
                && now() - account.get("created").getAsLong() > rules.get("trial_days").getAsLong() * 86400) return error(403, "Trial Has Expired");
        Set<String> devices = radioDevices.computeIfAbsent(listener, l -> new HashSet<>());
        if (!devices.contains(p.get("device_id")) && devices.size() >= rules.get("max_devices").getAsInt()) return error(403, "Too Many Devices");
        devices.add(p.get("device_id"));
        String key = listener + "/" + p.get("station_id");
        int position = radioPositions.getOrDefault(key, 0);
        if (advance) {
            if ("1".equals(p.get("skip"))) {
                Deque<Long> recent = skips.computeIfAbsent(listener, l -> new ArrayDeque<>());
                long window = data.getAsJsonObject("radio").get("skip_window_seconds").getAsLong();
                while (!recent.isEmpty() && recent.peekFirst() < now() - window) recent.pollFirst();
                if (recent.size() >= data.getAsJsonObject("radio").get("max_skips").getAsInt()) return error(429, "Too Many Requests");
                recent.addLast(now());
            }
            position = (position + 1) % list.size();
            radioPositions.put(key, position);
        }
        return page(List.of(list.get(position)), Map.of());
    }

    private JsonObject like(Map<String, String> p, String user) {
        Set<String> fans = likes.computeIfAbsent(String.valueOf(p.get("track_id")), t -> new HashSet<>());
        fans.add(user != null ? user : p.get("device_id"));
        return obj("status", "ok", "likes", fans.size());
    }

    private List<JsonObject> messages(String context) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (!str(m, "context").equals(context)) continue;
            String id = str(m, "id");
            list.add(obj("type", "message", "id", id, "name", str(m, "name"), "long_description", str(m, "description"), "context", context,
                    "frequency", str(m, "frequency"), "link", str(m, "link"), "canBeDismissed", true, "duration", "8",
                    "width", str(m, "width"), "height", str(m, "height"), "thumbnail_url", base + "/media/" + id + ".png",
                    "media", obj("image_url", base + "/media/" + id + ".png", "autoplay", false),
                    "packages", arr(obj("preRoll", new JsonArray(), "midRoll", new JsonArray(), "postRoll", new JsonArray()))));
        }
        return list;
    }

    /** Ads of an item that has ads, grouped by roll; premium users get none. */
    private JsonObject ads(Map<String, String> p, String user) {
        JsonObject item = items.get(p.get("id"));
        boolean show = item != null && "true".equals(str(item, "has_ads"));
        if (user != null && str(users.get(user), "permission").contains("PR")) show = false;
        JsonObject rolls = obj("preRoll", new JsonArray(), "midRoll", new JsonArray(), "postRoll", new JsonArray());
        for (JsonElement e : show ? data.getAsJsonArray("ads") : new JsonArray()) {
            JsonObject ad = e.getAsJsonObject();
            String id = str(ad, "id");
            String type = str(ad, "type");
            String pingback = id + "-" + p.get("id") + "-" + nextId++;
            JsonObject pkg = obj("url", "static".equals(type) ? base + "/media/" + id + ".png" : "vid".equals(type) ? base + "/media/" + id + ".wav" : null,
                    "vast_url", "vast".equals(type) ? base + "/vast/" + id + ".xml?pingback_key=" + pingback : null,
                    "width", ad.get("width"), "height", ad.get("height"), "duration", ad.get("duration"), "seek", ad.get("seek"),
                    "click_url", str(ad, "click_url"), "service", "local", "pingback_key", pingback, "delivery", "progressive");
            rolls.getAsJsonArray(str(ad, "zone")).add(obj("type", type, "seek", ad.get("seek"), "package", arr(pkg)));
        }
        return obj("objects", arr(rolls));
    }

    private Reply vast(String adId, String pingback) {
        JsonObject ad = null;
        for (JsonElement e : data.getAsJsonArray("ads")) {
            if (str(e.getAsJsonObject(), "id").equals(adId)) ad = e.getAsJsonObject();
        }
        if (ad == null) return new Reply(404, "text/plain", new byte[0]);
        String track = base + "/api/adevent?ad=" + adId + "&amp;pingback_key=" + pingback + "&amp;event=";
        int seconds = ad.get("duration").getAsInt();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad id=\"" + adId + "\"><InLine><AdSystem>local</AdSystem>"
                + "<AdTitle>" + adId + "</AdTitle><Impression>" + track + "impression</Impression><Creatives><Creative><Linear>"
                + String.format("<Duration>00:00:%02d</Duration>", seconds) + "<TrackingEvents>"
                + "<Tracking event=\"start\">" + track + "start</Tracking><Tracking event=\"complete\">" + track + "complete</Tracking>"
                + "<Tracking event=\"close\">" + track + "close</Tracking></TrackingEvents><VideoClicks><ClickThrough>" + str(ad, "click_url")
                + "</ClickThrough><ClickTracking>" + track + "click</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"800\" width=\"" + ad.get("width") + "\" height=\"" + ad.get("height")
                + "\">" + base + "/media/" + adId + ".wav</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        return new Reply(200, "application/xml", xml.getBytes(UTF_8));
    }

    private JsonObject versions() {
        JsonArray apps = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject().deepCopy();
            app.addProperty("link", base + "/media/update.apk");
            apps.add(app);
        }
        return obj("apps", apps);
    }

    private Reply media(String name, String extension) throws IOException {
        int hash = name.hashCode();
        switch (extension) {
            case ".png": return new Reply(200, "image/png", png(0x404040 | hash & 0xBFBFBF));
            case ".wav": return new Reply(200, "audio/wav", wav(220 + Math.floorMod(hash, 440), seconds(name)));
            case ".apk": return new Reply(200, "application/vnd.android.package-archive", zip(Map.of("update.txt", "placeholder update")));
            default: return new Reply(404, "text/plain", new byte[0]);
        }
    }

    private int seconds(String name) {
        JsonObject o = items.get(name);
        for (List<JsonObject> list : tracks.values()) {
            for (JsonObject t : list) {
                if (str(t, "track_id").equals(name)) o = t;
            }
        }
        return o != null && o.has("duration") ? Math.min(o.get("duration").getAsInt(), 60) : 5;
    }

    private String game(JsonObject g) {
        return "<p>Tap the star as often as you can!</p><button onclick=\"n.textContent=++c\">&#9733;</button> <span id=\"n\">0</span>"
                + "<script>var c=0,n=document.getElementById('n');</script><p>" + str(g, "long_description") + "</p>";
    }

    private byte[] book(JsonObject b) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("book.json", GSON.toJson(obj("id", str(b, "id"), "name", str(b, "name"), "pages", b.get("pages"))));
        for (int i = 1; i <= b.get("pages").getAsInt(); i++) {
            files.put("page" + i + ".txt", str(b, "name") + ", page " + i);
        }
        return zip(files);
    }

    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue().getBytes(UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** A 16x9 picture of one colour. */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 9; y++) {
                deflater.write(0);
                for (int x = 0; x < 16; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(9).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] payload) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(payload);
        out.write(ByteBuffer.allocate(4).putInt(payload.length).array());
        out.write(type.getBytes(ISO_8859_1));
        out.write(payload);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A soft tone, 8 kHz 8-bit mono PCM. */
    private static byte[] wav(int hertz, int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + samples).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(ISO_8859_1)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 30 * Math.sin(2 * Math.PI * hertz * i / 8000)));
        }
        return b.array();
    }

    private static JsonObject page(List<JsonObject> all, Map<String, String> p) {
        int start = Math.min(num(p.get("start"), 0), all.size());
        List<JsonObject> slice = all.subList(start, Math.min(start + num(p.get("max"), PAGE_SIZE), all.size()));
        return obj("objects", slice, "startIndex", start, "num_results", slice.size(), "totalResults", all.size());
    }

    private static JsonObject error(int code, String description) {
        return obj("error", obj("code", code, "description", description));
    }

    private static Reply json(JsonObject o) {
        int status = o.has("error") ? o.getAsJsonObject("error").get("code").getAsInt() : 200;
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return p;
    }

    /** Form bodies come with their values unencoded, so a value that doesn't decode is kept as it is. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], tree(keyValues[i + 1]));
        }
        return o;
    }

    private static JsonElement tree(Object value) {
        return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
    }

    private static JsonArray arr(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        a.forEach(e -> list.add(e.getAsString()));
        return list;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
