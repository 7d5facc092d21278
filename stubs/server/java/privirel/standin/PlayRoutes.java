/*
 * The constructor builds the archive programmes once. Each archive show's episodes are laid back
 * to back on its channel, ending where that channel's earliest guide programme starts, with ids
 * counting up from 900001. catchup() recomputes on every call which aired programmes ended at or
 * before now and less than windowHours ago, sorted newest start first. Every route filters, groups
 * or pages that list. Series are grouped by metadataId in that newest-first order, so
 * latestProgram is a series' most recent airing. An episode number counts the airings with that id
 * that start no later than the programme. Paging skips page times pageSize items, with a default
 * pageSize of 50. Play serves only programmes still inside the window. The stream manifest route
 * records the programme id without checking it.
 */
package privirel.standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import privirel.standin.Catalogue.Programme;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * Catch-up "Play": EpgApi's epg/categories, epg/programs and epg/series with service=catchup, and
 * WatchableAPI's catchup/play-options. The catch-up is the guide's programmes that have ended,
 * and the episodes of the archive shows of standin-play.json (aired before the guide starts),
 * for the window of standin-play.json after their end. Its categories are the programme types of
 * standin-play.json, each with the genres of its programmes; a series is the airings of one
 * series-type show of a channel, its id the show's metadata id. Times are in milliseconds.
 */
public final class PlayRoutes {
    static final class Data {
        int windowHours;
        List<String> categories;
        List<Archive> archive;
    }

    /** A show only in the catch-up: its episodes aired back to back on a channel up to where the channel's guide starts. */
    static final class Archive {
        int channel, episodes;
        Catalogue.Show show;
    }

    private static final String MANIFEST = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"1\" bandwidth=\"500000\" codecs=\"avc1.42c01e\""
            + " width=\"640\" height=\"360\"><BaseURL>video.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>";

    private final Catalogue catalogue;
    private final Data data;
    /** The programme ids whose catch-up stream a player has loaded, for tests. */
    public final List<Long> streamed = new CopyOnWriteArrayList<>();
    private final List<Programme> archive = new ArrayList<>();

    PlayRoutes(StandInServer server, Catalogue catalogue, Path dataFile) throws IOException {
        this.catalogue = catalogue;
        data = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
        for (int n = 0; n < data.archive.size(); n++) {
            Archive a = data.archive.get(n);
            Catalogue.Channel c = catalogue.data.channels.stream().filter(ch -> ch.id == a.channel).findFirst().get();
            long length = a.show.minutes * 60000L;
            long start = catalogue.programmes.stream().filter(p -> p.channel == c).mapToLong(p -> p.start).min().getAsLong() - a.episodes * length;
            for (int i = 0; i < a.episodes; i++, start += length) {
                archive.add(new Programme(900001 + archive.size(), c.id * 100 + 50 + n, c, a.show, start, start + length));
            }
        }
        int optional = StandInServer.OPTIONAL;
        server.route("GET", "/epg-api/epg/categories", optional, r -> obj("categories", categories(r)));
        server.route("GET", "/epg-api/epg/programs", optional, r -> obj("programs", page(r, programs(r).map(this::program))));
        server.route("GET", "/epg-api/epg/series", optional, r -> obj("series", page(r, series(r))));
        server.route("POST", "/watchable/V5/catchup/play-options/([0-9]+)/([^/]+)", StandInServer.REQUIRED, this::play);
        server.route("GET", "/watchable/V5/catchup/streams/([0-9]+)/manifest.mpd", StandInServer.NONE, r -> {
            streamed.add(Long.parseLong(r.path(1)));
            return MANIFEST;
        });
    }

    /** The guide's programmes and the archive shows' episodes. */
    private Stream<Programme> aired() {
        return Stream.concat(catalogue.programmes.stream(), archive.stream());
    }

    private List<Programme> catchup() {
        long now = StandInServer.now();
        return aired()
                .filter(p -> p.end <= now && p.end + data.windowHours * Catalogue.HOUR > now)
                .sorted(Comparator.comparingLong(p -> -p.start))
                .collect(Collectors.toList());
    }

    private static void check(Request r) {
        if (!"catchup".equals(r.query.get("service"))) throw new HttpError(400, obj("error", "unknown_service"));
    }

    private List<Map<String, Object>> categories(Request r) {
        check(r);
        List<Map<String, Object>> categories = new ArrayList<>();
        for (String type : data.categories) {
            List<Programme> in = catchup().stream().filter(p -> type.equals(p.show.type)).collect(Collectors.toList());
            Map<String, List<Programme>> byGenre = in.stream().collect(Collectors.groupingBy(p -> p.show.genre, LinkedHashMap::new, Collectors.toList()));
            List<Map<String, Object>> genres = byGenre.values().stream()
                    .map(ps -> obj("id", genreId(ps.get(0)), "name", ps.get(0).show.genre, "type", type,
                            "programCount", ps.size(), "seriesCount", "series".equals(type) ? ps.stream().map(p -> p.metadataId).distinct().count() : 0))
                    .collect(Collectors.toList());
            categories.add(obj("id", type, "type", type, "genres", genres, "programCount", in.size(),
                    "seriesCount", "series".equals(type) ? in.stream().map(p -> p.metadataId).distinct().count() : 0));
        }
        return categories;
    }

    private long genreId(Programme p) {
        return catalogue.genreId(p.show.genre);
    }

    /** Newest first, or the oldest first with sortOrder=asc; of a series, a type ("all" for every one) and a genre. */
    private Stream<Programme> programs(Request r) {
        check(r);
        String type = r.query.get("type"), genre = r.query.get("genreId"), series = r.query.get("seriesId");
        Stream<Programme> s = catchup().stream()
                .filter(p -> type == null || "all".equals(type) || type.equals(p.show.type))
                .filter(p -> genre == null || Long.parseLong(genre) == genreId(p))
                .filter(p -> series == null || "series".equals(p.show.type) && Long.parseLong(series) == p.metadataId);
        return "asc".equals(r.query.get("sortOrder")) ? s.sorted(Comparator.comparingLong(p -> p.start)) : s;
    }

    private Stream<Map<String, Object>> series(Request r) {
        check(r);
        String genre = r.query.get("genreId");
        Map<Integer, List<Programme>> shows = catchup().stream()
                .filter(p -> "series".equals(p.show.type) && (genre == null || Long.parseLong(genre) == genreId(p)))
                .collect(Collectors.groupingBy(p -> p.metadataId, LinkedHashMap::new, Collectors.toList()));
        return shows.values().stream().map(ps -> {
            Programme latest = ps.get(0);
            return obj("id", latest.metadataId, "title", latest.show.title, "description", latest.show.description,
                    "programCount", ps.size(), "seasonCount", 1, "latestProgram", latest.start,
                    "genres", List.of(obj("id", genreId(latest), "name", latest.show.genre)), "coverImage", cover(latest));
        });
    }

    private static List<Map<String, Object>> page(Request r, Stream<Map<String, Object>> items) {
        int size = Integer.parseInt(r.query.getOrDefault("pageSize", "50"));
        return items.skip((long) Integer.parseInt(r.query.getOrDefault("page", "0")) * size).limit(size).collect(Collectors.toList());
    }

    private Map<String, Object> cover(Programme p) {
        return obj("photos", Collections.singletonList(obj("url",
                catalogue.url("assets/images/programme-" + p.metadataId + "?w=640&h=360"), "width", 640)));
    }

    /** A catch-up programme with its cover, catch-up window and, of a series, its episode number. */
    private Map<String, Object> program(Programme p) {
        Map<String, Object> m = catalogue.program(p, StandInServer.now());
        m.put("coverImage", cover(p));
        m.put("catchup", obj("programId", p.id, "validFromUTC", p.end, "validToUTC", p.end + data.windowHours * Catalogue.HOUR));
        if ("series".equals(p.show.type)) {
            long episode = aired().filter(x -> x.metadataId == p.metadataId && x.start <= p.start).count();
            m.put("series", obj("seriesId", p.metadataId, "title", p.show.title, "season", 1, "episode", episode));
        }
        return m;
    }

    private Map<String, Object> play(Request r) {
        long id = Long.parseLong(r.path(1));
        Programme p = catchup().stream().filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new HttpError(404, obj("error", "not_in_catchup")));
        String stream = "catchup-" + p.id;
        return obj("requestRouterUrl", catalogue.url("watchable/V5/catchup/streams/" + p.id + "/manifest.mpd"),
                "entitlement", obj("drmConfigList", List.of(obj("assetId", stream, "merchant", "standin",
                                "sessionId", "session-" + stream, "userId", String.valueOf(r.user.id))),
                        "licenseServerUrls", obj("widevineLicenseServerURL", catalogue.url("watchable/V5/license/widevine"))),
                "usageStats", obj("sessionId", "session-" + stream, "viewType", "catchup", "viewId", String.valueOf(p.id)));
    }
}
