package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import privirel.standin.Catalogue.Programme;
import privirel.standin.Catalogue.User;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * The service's search: RestAPI's rest/search/count and rest/search/query, and EpgApi's
 * programmes by a list of ids (epg/program/{ids}, with service=catchup as the search's Play tab
 * reads them).
 * A hit is an item whose title, description or people contain the query, ignoring case:
 * programmes of the guide (upcoming and on now under "epg", ended ones, the catch-up, under
 * "play"), the user's recordings that have started, the titles and sport events of
 * standin-vod.json (every title is for rent, "tvod"; standin-search.json names the titles of the
 * other services) and the web pages of standin-search.json ("links"). An empty query matches
 * nothing. Times are in seconds, as the search API sends them.
 */
final class SearchRoutes {
    private static final List<String> TYPES = Arrays.asList(
            "epg", "recording", "play", "tvod", "ruutuplus", "evv", "svod", "paytv", "hbo", "links", "events");

    static final class Vod {
        List<Title> titles;
        List<Event> events;
    }

    static final class Title {
        String id, type, name, description;
        List<String> directors;
        List<JsonObject> cast;
    }

    static final class Event {
        String id, name, sport, description;
        int startHours, minutes;
    }

    static final class Link {
        long id;
        String title, description, url;
    }

    static final class Data {
        Map<String, List<String>> categories;
        List<Link> links;
    }

    private final Catalogue catalogue;
    private final Data data;
    private final Vod vod;
    private final long loadHour = StandInServer.now() / Catalogue.HOUR * Catalogue.HOUR;

    private SearchRoutes(Catalogue catalogue, Path dataFile) throws IOException {
        this.catalogue = catalogue;
        data = read(dataFile.resolveSibling("standin-search.json"), Data.class);
        vod = read(dataFile.resolveSibling("standin-vod.json"), Vod.class);
    }

    private static <T> T read(Path file, Class<T> type) throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), type);
    }

    static void register(StandInServer server, Catalogue catalogue, Path dataFile) throws IOException {
        SearchRoutes s = new SearchRoutes(catalogue, dataFile);
        server.route("GET", "/backend/rest/search/(count|query)", StandInServer.OPTIONAL, s::search);
        // A single id is GuideRoutes' programme details.
        server.route("GET", "/epg-api/epg/program/([0-9]*,[0-9,]*|)", StandInServer.OPTIONAL,
                r -> obj("programs", s.programs(r.path(1), "catchup".equals(r.query.get("service")))));
    }

    /** Per target type asked for: the total count and, unless only counted, the page of hits asked for. */
    private Map<String, Object> search(Request r) {
        boolean countOnly = "count".equals(r.path(1));
        String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int offset = Integer.parseInt(r.query.getOrDefault("pageOffset", "0"));
        int size = Integer.parseInt(r.query.getOrDefault("pageSize", "50"));
        Map<String, Object> results = new LinkedHashMap<>();
        for (String type : r.query.getOrDefault("target", "").split(",")) {
            if (!TYPES.contains(type)) throw new HttpError(400, obj("error", "invalid_target"));
            List<Map<String, Object>> hits = q.isEmpty() ? Collections.emptyList() : hits(type, q, r.user, countOnly);
            results.put(type, obj("totalHitCount", hits.size(), "searchHits", countOnly ? Collections.emptyList()
                    : hits.subList(Math.min(offset, hits.size()), Math.min(offset + size, hits.size()))));
        }
        return obj("results", results);
    }

    private List<Map<String, Object>> hits(String type, String q, User u, boolean countOnly) {
        long now = StandInServer.now();
        switch (type) {
            case "epg":
            case "play":
                boolean ended = "play".equals(type);
                Comparator<Programme> byStart = Comparator.comparingLong(p -> p.start);
                return catalogue.programmes.stream()
                        .filter(p -> (p.end <= now) == ended && matches(q, p.show.title, p.show.description))
                        .sorted(ended ? byStart.reversed() : byStart)
                        .map(p -> obj("id", p.id, "title", p.show.title, "description", p.show.description,
                                "duration", p.show.minutes * 60, "startTimeUTC", p.start / 1000, "channelId", p.channel.id))
                        .collect(Collectors.toList());
            case "recording":
                if (u == null || !u.networkRecordings) {
                    if (countOnly) return Collections.emptyList();
                    throw new HttpError(403, obj("error", "no_network_recordings"));
                }
                return u.recordings.stream()
                        .filter(rec -> time(rec, "startTimeUTC") <= now && matches(q, text(rec, "name"), text(rec, "description")))
                        .sorted(Comparator.comparingLong(rec -> -time(rec, "startTimeUTC")))
                        .map(rec -> obj("id", rec.get("programId"), "title", text(rec, "name"), "description", text(rec, "description"),
                                "duration", (time(rec, "endTimeUTC") - time(rec, "startTimeUTC")) / 1000,
                                "startTimeUTC", time(rec, "startTimeUTC") / 1000, "channelId", rec.get("channelId"),
                                "folderId", rec.get("folderId"), "isWatched", rec.get("isWatched"),
                                "protectedItem", rec.get("protectedItem"), "images", rec.get("images")))
                        .collect(Collectors.toList());
            case "events":
                return vod.events.stream()
                        .filter(e -> matches(q, e.name, e.sport, e.description))
                        .map(this::eventHit)
                        .collect(Collectors.toList());
            case "links":
                return data.links.stream()
                        .filter(l -> matches(q, l.title, l.description))
                        .map(l -> obj("id", l.id, "title", l.title, "description", l.description, "url", l.url))
                        .collect(Collectors.toList());
            default:
                List<String> offered = "tvod".equals(type) ? null : data.categories.getOrDefault(type, Collections.emptyList());
                return vod.titles.stream()
                        .filter(t -> (offered == null || offered.contains(t.id)) && matches(q, t.name, t.description, people(t)))
                        .map(this::titleHit)
                        .collect(Collectors.toList());
        }
    }

    private static boolean matches(String q, Object... texts) {
        for (Object text : texts) {
            Collection<?> values = text instanceof Collection ? (Collection<?>) text : Collections.singleton(text);
            for (Object value : values) {
                if (value != null && value.toString().toLowerCase(Locale.ROOT).contains(q)) return true;
            }
        }
        return false;
    }

    private static List<String> people(Title t) {
        Stream<String> cast = t.cast == null ? Stream.empty() : t.cast.stream().map(p -> p.get("name").getAsString());
        return Stream.concat(cast, t.directors == null ? Stream.empty() : t.directors.stream()).collect(Collectors.toList());
    }

    private static long time(JsonObject o, String name) {
        return o.get(name).getAsLong();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private Map<String, Object> cover(String name) {
        return obj("url", catalogue.url("assets/images/" + name + "{?w,h}"), "width", 1280, "height", 720);
    }

    private Map<String, Object> titleHit(Title t) {
        return obj("id", Long.parseLong(t.id), "title", t.name, "description", t.description,
                "watchableItem", obj("id", t.id, "type", t.type, "sourceType", "privirel-vod", "name", t.name,
                        "description", t.description, "defaultCoverImage", cover("title-" + t.id),
                        "_links", obj("self", obj("href", catalogue.url("watchable/V5/titles/" + t.id + "/android")))));
    }

    private Map<String, Object> eventHit(Event e) {
        long start = loadHour + e.startHours * Catalogue.HOUR;
        return obj("id", Long.parseLong(e.id), "idAsString", e.id, "title", e.name, "description", e.description,
                "scrambled", false,
                "watchableEvent", obj("id", e.id, "type", "EVENT", "sourceType", "privirel-event", "name", e.name,
                        "subType", e.sport, "startTime", start / 1000, "endTime", (start + e.minutes * 60000L) / 1000,
                        "metadata", obj("name", obj("languageCode", "en", "string", e.name),
                                "plot", obj("languageCode", "en", "string", e.description), "series", obj("name", e.sport)),
                        "defaultCoverImage", cover("event-" + e.id),
                        "_links", obj("self", obj("href", catalogue.url("watchable/V5/events/" + e.id + "/android")))));
    }

    /**
     * epg/program/{ids}: the guide's programmes of those ids; with service=catchup only the ended
     * ones, with the cover and catch-up window (seven days from the end) that Play shows.
     */
    private List<Map<String, Object>> programs(String ids, boolean catchup) {
        long now = StandInServer.now();
        List<Map<String, Object>> found = new ArrayList<>();
        for (String id : ids.split(",")) {
            for (Programme p : catalogue.programmes) {
                if (!String.valueOf(p.id).equals(id) || catchup && p.end > now) continue;
                Map<String, Object> program = catalogue.program(p, now);
                if (catchup) {
                    program.put("coverImage", obj("photos", Collections.singletonList(obj("url",
                            catalogue.url("assets/images/programme-" + p.metadataId + "?w=640&h=360"), "width", 640))));
                    program.put("catchup", obj("programId", p.id, "validFromUTC", p.end, "validToUTC", p.end + 7 * 24 * Catalogue.HOUR));
                }
                found.add(program);
            }
        }
        return found;
    }
}
