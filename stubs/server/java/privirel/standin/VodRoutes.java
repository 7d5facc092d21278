package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import privirel.standin.Catalogue.User;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * Video on demand for the app's WatchableAPI and UserPrefsAPI, from standin-vod.json:
 * titles (films, series with seasons and episodes) and sport events as HAL watchables, the lists
 * the content pages link to, purchasables, play options with entitlements, and each user's
 * favourites and play positions. A title the user has not bought offers its purchasables and no
 * play link, and its play options are refused; events play for users who have the event's service.
 */
final class VodRoutes {
    private static final String VOD = "privirel-vod";

    static final class Title {
        String id, type, name, description;
        int year, minutes, rentalHours;
        double price;
        boolean trailer;
        List<String> genres, directors;
        List<JsonObject> cast;
        List<Season> seasons;
    }

    static final class Season {
        int number;
        List<Episode> episodes;
    }

    static final class Episode {
        String name, description;
    }

    static final class Event {
        String id, name, sport, service, description;
        int startHours, minutes;
    }

    /** A sport team; a team without a colour gets none in its answer. */
    static final class Team {
        long id;
        String name, sport, color;
    }

    static final class Data {
        List<Title> titles;
        List<Event> events;
        List<Team> teams;
        Map<String, List<String>> lists;
        Map<String, List<String>> purchases;
    }

    /** A film, series, season or episode: seasons and episodes get ids of their own from the series id. */
    private static final class Node {
        final String id, type;
        final Title title;
        final int season, episode;

        Node(String id, String type, Title title, int season, int episode) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.season = season;
            this.episode = episode;
        }
    }

    private final Catalogue catalogue;
    private final PurchaseRoutes purchases;
    private final Data data;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> positions = new HashMap<>();
    private final long loadHour = StandInServer.now() / Catalogue.HOUR * Catalogue.HOUR;

    private VodRoutes(Catalogue catalogue, PurchaseRoutes purchases, Path dataFile) throws IOException {
        this.catalogue = catalogue;
        this.purchases = purchases;
        data = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
        for (Title t : data.titles) {
            nodes.put(t.id, new Node(t.id, t.type, t, 0, 0));
            if (t.seasons == null) continue;
            for (Season s : t.seasons) {
                nodes.put(t.id + s.number, new Node(t.id + s.number, "season", t, s.number, 0));
                for (int e = 1; e <= s.episodes.size(); e++) {
                    String id = t.id + s.number + String.format("%02d", e);
                    nodes.put(id, new Node(id, "episode", t, s.number, e));
                }
            }
        }
        data.events.forEach(e -> events.put(e.id, e));
    }

    static VodRoutes register(StandInServer server, Catalogue catalogue, Path dataFile) throws IOException {
        VodRoutes v = new VodRoutes(catalogue, server.purchases, dataFile);
        int optional = StandInServer.OPTIONAL, required = StandInServer.REQUIRED;
        String w = "/watchable/V5/";
        server.route("GET", w + "content/([^/]+)", optional, r -> v.content(r, r.path(1)));
        server.route("GET", w + "titles/([^/]+)/(seasons|episodes)", optional, r -> v.children(r, v.node(r.path(1)), r.path(2)));
        server.route("GET", w + "titles/([^/]+)/metadata", optional, r -> v.metadata(v.node(r.path(1))));
        server.route("GET", w + "titles/([^/]+)/(cast|directors)", optional, r -> v.persons(v.node(r.path(1)), r.path(2)));
        server.route("GET", w + "titles/([^/]+)/purchasables", optional, r -> v.purchasables(v.node(r.path(1))));
        server.route("POST", w + "titles/([^/]+)/play-options", required, r -> v.playOptions(r.user, r.path(1), false));
        server.route("POST", w + "titles/([^/]+)/trailer/play-options", optional, r -> v.playOptions(r.user, r.path(1), true));
        server.route("GET", w + "titles/([^/]+)/([^/]+)", optional, r -> v.watchable(r.user, v.node(r.path(1))));
        server.route("GET", w + "events/([^/]+)/([^/]+)", optional, r -> v.event(r.user, v.found(v.events.get(r.path(1)))));
        server.route("POST", w + "events/([^/]+)/play-options", required, r -> v.playOptions(r.user, r.path(1), false));
        server.route("GET", "/view/V5/events/team/([^/]+)/([^/]+)", optional, r -> v.teamPage(v.team(r.path(1))));
        server.route("GET", w + "teams/([^/]+)", optional, r -> v.teamInfo(v.team(r.path(1))));
        server.route("GET", w + "streams/([^/]+)/manifest.mpd", StandInServer.NONE, r -> manifest());
        server.route("GET", "/prefs/favorites/([^/]+)/([^/]+)", required,
                r -> v.found(v.favorites(r.user).contains(r.path(1) + "/" + r.path(2)) ? "" : null));
        server.route("POST", "/prefs/favorites", required, r -> v.setFavorite(r.user, r.json));
        server.route("DELETE", "/prefs/favorites/([^/]+)/([^/]+)", required,
                r -> v.favorites(r.user).remove(r.path(1) + "/" + r.path(2)) ? null : v.found(null));
        server.route("POST", "/prefs/playpositions", required, r -> v.setPosition(r.user, r.json));
        server.route("GET", "/prefs/playpositions/list", required, r -> v.positionList(r.user, r.query.get("id")));
        server.route("GET", "/prefs/playpositions/([^/]+)/([^/]+)", required,
                r -> v.found(v.positions(r.user).get(r.path(1) + "-" + r.path(2))));
        server.route("GET", "/backend/rest/npvr/recordings/continue_watching", required, r -> obj("recordings", v.unfinished(r.user,
                "privirel-program", r.user.recordings.stream().collect(Collectors.toMap(x -> x.get("programId").getAsString(), x -> x, (a, b) -> a)))));
        return v;
    }

    private <T> T found(T o) {
        if (o == null) throw new HttpError(404, obj("error", "not_found"));
        return o;
    }

    private Node node(String id) {
        return found(nodes.get(id));
    }

    private Map<String, Object> link(String path) {
        return obj("href", catalogue.url(path));
    }

    private boolean owns(User u, Title t) {
        return u != null && (data.purchases.getOrDefault(u.username, Collections.emptyList()).contains(t.id) || purchases.rented(u, t.id));
    }

    /** Whether the user has bought or rented the title of this film, series, season or episode (DownloadRoutes asks too). */
    boolean owns(User u, String id) {
        return nodes.containsKey(id) && owns(u, nodes.get(id).title);
    }

    private boolean hasService(User u, Event e) {
        if (u == null) return false;
        for (int i = 0; i < u.services.size(); i++) {
            if (e.service.equals(u.services.get(i).getAsJsonObject().get("type").getAsString())) return true;
        }
        return false;
    }

    private Set<String> favorites(User u) {
        return favorites.computeIfAbsent(u.username, k -> new LinkedHashSet<>());
    }

    private Map<String, Map<String, Object>> positions(User u) {
        return positions.computeIfAbsent(u.username, k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> playLinks(String title, String href) {
        return obj("title", title, "playLinks", Collections.singletonList(
                obj("resolution", "HD", "_links", obj("videoPlayDetails", obj("href", href)))));
    }

    /** titles/{id}/{platform}: a film, series, season or episode as the user sees it. */
    private Map<String, Object> watchable(User u, Node n) {
        Title t = n.title;
        String base = "watchable/V5/titles/" + n.id;
        Map<String, Object> links = obj("self", link(base + "/android"));
        Map<String, Object> w = obj("id", n.id, "type", n.type, "sourceType", VOD, "name", t.name,
                "description", t.description, "releaseYear", t.year, "genres", t.genres,
                "runtime", obj("totalMs", t.minutes * 60000L, "minutes", t.minutes, "formatted", t.minutes + " min"),
                "defaultCoverImage", obj("url", catalogue.url("assets/images/title-" + t.id + "{?w,h}"),
                        "width", 1280, "height", 720));
        if (n.season > 0) {
            Season s = t.seasons.get(n.season - 1);
            w.put("seriesData", obj("seriesId", t.id, "seriesName", t.name, "seasonNumber", n.season,
                    "episodeNumber", n.episode, "totalSeasonCount", t.seasons.size(),
                    "totalEpisodeCount", s.episodes.size()));
            links.put("series", link("watchable/V5/titles/" + t.id + "/android"));
            if (n.episode == 0) {
                w.put("name", "Season " + n.season);
                links.put("episodes", link(base + "/episodes"));
            } else {
                Episode e = s.episodes.get(n.episode - 1);
                w.put("name", e.name);
                w.put("description", e.description);
                links.put("season", link("watchable/V5/titles/" + t.id + n.season + "/android"));
            }
        } else {
            links.put("metadata", link(base + "/metadata"));
            if ("series".equals(n.type)) links.put("seasons", link(base + "/seasons"));
        }
        boolean playable = "film".equals(n.type) || "episode".equals(n.type);
        if (owns(u, t)) {
            if (playable) w.put("video", playLinks("Watch", catalogue.url(base + "/play-options")));
            if (playable) ((Map<String, Object>) w.get("video")).put("downloadLinks", DownloadRoutes.links(catalogue, n.id));
        } else if (n.season == 0) {
            links.put("purchasables", link(base + "/purchasables"));
        }
        if (t.trailer && n.season == 0) {
            w.put("trailers", Collections.singletonList(playLinks("Trailer",
                    catalogue.url(base + "/trailer/play-options"))));
        }
        if (u != null && positions(u).containsKey(VOD + "-" + n.id)) w.put("playPosition", positions(u).get(VOD + "-" + n.id));
        w.put("_links", links);
        return w;
    }

    private Map<String, Object> event(User u, Event e) {
        long start = loadHour + e.startHours * Catalogue.HOUR;
        Map<String, Object> w = obj("id", e.id, "type", "EVENT", "sourceType", "privirel-event", "name", e.name,
                "subType", e.sport, "tags", Collections.singletonList(e.sport),
                "startTime", Instant.ofEpochMilli(start).toString(), "kickoffTime", Instant.ofEpochMilli(start).toString(),
                "endTime", Instant.ofEpochMilli(start + e.minutes * 60000L).toString(),
                "metadata", obj("name", obj("languageCode", "en", "string", e.name),
                        "plot", obj("languageCode", "en", "string", e.description),
                        "series", obj("name", e.sport, "backgroundColor", "#1a4d8f")),
                "defaultCoverImage", obj("url", catalogue.url("assets/images/event-" + e.id + "{?w,h}"),
                        "width", 1280, "height", 720),
                "_links", obj("self", link("watchable/V5/events/" + e.id + "/android")));
        if (hasService(u, e)) w.put("video", playLinks("Watch", catalogue.url("watchable/V5/events/" + e.id + "/play-options")));
        return w;
    }

    private Team team(String id) {
        return found(data.teams.stream().filter(t -> String.valueOf(t.id).equals(id)).findFirst().orElse(null));
    }

    /** events/team/{id}/{platform}: the team's page, one team information block. */
    private Map<String, Object> teamPage(Team t) {
        return obj("id", "team-" + t.id, "_links", obj("self", link("view/V5/events/team/" + t.id + "/android")),
                "_embedded", obj("blocks", Collections.singletonList(obj("type", "watchableTeamInformationBlock",
                        "id", "team-info", "_links", obj("content", link("watchable/V5/teams/" + t.id))))));
    }

    /** teams/{id}: the team with its sport and the series it plays in. */
    private Map<String, Object> teamInfo(Team t) {
        return obj("team", obj("id", t.id, "name", t.name, "teamColor", t.color), "sport", obj("name", t.sport),
                "allSeries", Collections.singletonList(obj("name", t.sport + " league")));
    }

    /** A HAL page of watchables, paged by the size and page the app asks for. */
    private Map<String, Object> page(Request r, List<Map<String, Object>> all) {
        int size = Integer.parseInt(r.query.getOrDefault("size", "40"));
        int number = Integer.parseInt(r.query.getOrDefault("page", "0"));
        int from = Math.min(number * size, all.size());
        return obj("page", obj("number", number, "size", size, "totalElements", all.size(),
                        "totalPages", (all.size() + size - 1) / size),
                "_embedded", obj("watchables", all.subList(from, Math.min(from + size, all.size()))));
    }

    /**
     * content/{list}: a list of the data file, the user's favourites, or what the user has left
     * unfinished, latest first.
     */
    private Map<String, Object> content(Request r, String list) {
        List<String> ids;
        if ("favorites".equals(list)) {
            ids = r.user == null ? Collections.emptyList() : favorites(r.user).stream()
                    .filter(f -> f.startsWith(VOD + "/")).map(f -> f.substring(VOD.length() + 1)).collect(Collectors.toList());
        } else if ("continue-watching".equals(list)) {
            return page(r, r.user == null ? Collections.emptyList() : unfinished(r.user, VOD, nodes).stream()
                    .map(n -> watchable(r.user, n)).collect(Collectors.toList()));
        } else {
            ids = found(data.lists.get(list));
        }
        return page(r, ids.stream().map(id -> events.containsKey(id) ? event(r.user, events.get(id)) : watchable(r.user, node(id)))
                .collect(Collectors.toList()));
    }

    /**
     * What of the given kind the user has left unfinished, latest first: the titles for
     * content/continue-watching, the recordings for rest/npvr/recordings/continue_watching.
     */
    private <T> List<T> unfinished(User u, String type, Map<String, T> items) {
        return positions(u).values().stream()
                .filter(p -> type.equals(p.get("type")) && !Boolean.TRUE.equals(p.get("completed")) && items.containsKey(p.get("id")))
                .sorted(Comparator.comparing(p -> String.valueOf(p.get("updated")), Comparator.reverseOrder()))
                .map(p -> items.get(p.get("id"))).collect(Collectors.toList());
    }

    /** titles/{series}/seasons and titles/{season}/episodes */
    private Map<String, Object> children(Request r, Node n, String kind) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Node c : nodes.values()) {
            boolean child = "seasons".equals(kind) ? "series".equals(n.type) && c.title == n.title && "season".equals(c.type)
                    : "season".equals(n.type) && c.title == n.title && c.season == n.season && c.episode > 0;
            if (child) all.add(watchable(r.user, c));
        }
        return page(r, all);
    }

    private Map<String, Object> metadata(Node n) {
        String base = "watchable/V5/titles/" + n.id;
        return obj("subtitleLanguages", Collections.singletonList("fi"),
                "audioTracks", Collections.singletonList(obj("language", "en")),
                "coverImages", Collections.singletonList(obj("url", catalogue.url("assets/images/title-" + n.title.id + "{?w,h}"),
                        "width", 1280, "height", 720)),
                "_links", obj("cast", link(base + "/cast"), "directors", link(base + "/directors")));
    }

    private List<Map<String, Object>> persons(Node n, String kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        if ("cast".equals(kind)) {
            for (JsonObject p : n.title.cast) {
                list.add(obj("id", n.id + "-" + list.size(), "name", p.get("name").getAsString(), "role", p.get("role").getAsString()));
            }
        } else {
            n.title.directors.forEach(d -> list.add(obj("id", n.id + "-d" + list.size(), "name", d)));
        }
        return list;
    }

    private List<Map<String, Object>> purchasables(Node n) {
        Title t = n.title;
        String offer = "offer-" + t.id + "-hd";
        return Collections.singletonList(obj("type", "TVOD", "quality", "HD", "rentalTimeHours", t.rentalHours,
                "offerId", offer, "watchableId", t.id, "priceEurWithVat", t.price,
                "priceString", String.format("%.2f €", t.price), "actionTitle", "Rent",
                "cartCreationRequest", obj("url", catalogue.url("account/V2/carts"), "body", obj("items",
                        Collections.singletonList(obj("itemId", offer, "itemType", "offer")), "platform", "android")),
                "_links", obj("createCartEndpoint", link("account/V2/carts"))));
    }

    /**
     * titles/{id}/play-options, titles/{id}/trailer/play-options and events/{id}/play-options: the
     * stream address with its DRM entitlement, for a title the user has bought, an event of a
     * service the user has, or any trailer; anything else is refused.
     */
    private Map<String, Object> playOptions(User u, String id, boolean trailer) {
        Event e = events.get(id);
        Node n = e == null ? node(id) : null;
        boolean entitled = trailer ? n.title.trailer : e != null ? hasService(u, e) : owns(u, n.title) && !"series".equals(n.type);
        if (!entitled) throw new HttpError(403, obj("error", "not_entitled"));
        String stream = (trailer ? "trailer-" : "") + id;
        return obj("requestRouterUrl", catalogue.url("watchable/V5/streams/" + stream + "/manifest.mpd"),
                "entitlement", obj("drmConfigList", Collections.singletonList(obj("assetId", stream, "merchant", "standin",
                                "sessionId", "session-" + stream, "userId", u == null ? "anonymous" : String.valueOf(u.id))),
                        "licenseServerUrls", obj("widevineLicenseServerURL", catalogue.url("watchable/V5/license/widevine"))),
                "usageStats", obj("sessionId", "session-" + stream, "viewType", trailer ? "trailer" : "vod", "viewId", id));
    }

    /** A one-period DASH manifest for the stream address the play options hand out. */
    private static String manifest() {
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">"
                + "<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"1\" bandwidth=\"500000\" codecs=\"avc1.42c01e\""
                + " width=\"640\" height=\"360\"><BaseURL>video.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>";
    }

    /** favorites: body {"id", "type"}; only titles and events the catalogue has. */
    private Object setFavorite(User u, JsonObject body) {
        String id = StandInServer.string(body, "id"), type = StandInServer.string(body, "type");
        if (type == null || id == null || !nodes.containsKey(id) && !events.containsKey(id)) {
            throw new HttpError(400, obj("error", "invalid_favorite"));
        }
        favorites(u).add(type + "/" + id);
        return null;
    }

    /** playpositions: body {"id", "type", "positionMs", "totalMs"}; kept per user with the time it came. */
    private Map<String, Object> setPosition(User u, JsonObject body) {
        String id = StandInServer.string(body, "id"), type = StandInServer.string(body, "type");
        if (id == null || type == null || !body.has("positionMs") || !body.has("totalMs")) {
            throw new HttpError(400, obj("error", "invalid_play_position"));
        }
        long position = body.get("positionMs").getAsLong(), total = body.get("totalMs").getAsLong();
        Map<String, Object> p = obj("id", id, "type", type, "positionMs", position, "totalMs", total,
                "completionThresholdMs", total * 95 / 100, "completed", position >= total * 95 / 100,
                "updated", Instant.ofEpochMilli(StandInServer.now()).toString());
        positions(u).put(type + "-" + id, p);
        return p;
    }

    /** playpositions/list?id=type-id&id=...: the positions the user has of those. */
    private Map<String, Object> positionList(User u, String ids) {
        List<Map<String, Object>> found = new ArrayList<>();
        if (ids != null) {
            for (String key : ids.split(",")) {
                if (positions(u).containsKey(key)) found.add(positions(u).get(key));
            }
        }
        return obj("_embedded", obj("content", found));
    }
}
