package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static privirel.standin.StandInServer.obj;

/**
 * What the data file holds, with the guide laid out in time from it, and the JSON the app's data
 * classes read for it. Each user also keeps in memory what the app's calls change (recordings,
 * series rules, registered offline devices).
 */
final class Catalogue {
    static final long HOUR = 3600000L;

    static final class Clients {
        String authId, authSecret, identityId;
    }

    static final class User {
        String username, password;
        long id;
        boolean networkRecordings, stronglyAuthenticated;
        JsonArray paymentMethods, services, devices, folders;
        List<JsonObject> recordings = new ArrayList<>();
        List<JsonObject> wildcardRules = new ArrayList<>();
        Set<String> offlineDevices = new HashSet<>();
        /** The visible channels in the user's order (rest/npvr/settings/channelorder); the rest are hidden. */
        List<Integer> channelOrder;
    }

    static final class Identity {
        String email, password, msisdn;
        List<String> accounts;
    }

    static final class Channel {
        int id, offset;
        String name, mediaType;
        boolean live, recordable, scrambled;
        List<Show> programmes;
    }

    static final class Show {
        String title, type, genre, description;
        int minutes;
        boolean popular;
    }

    static final class Programme {
        final int id, metadataId;
        final Channel channel;
        final Show show;
        final long start, end;

        Programme(int id, int metadataId, Channel channel, Show show, long start, long end) {
            this.id = id;
            this.metadataId = metadataId;
            this.channel = channel;
            this.show = show;
            this.start = start;
            this.end = end;
        }
    }

    static final class Guide {
        int fromHours, toHours;
    }

    static final class Data {
        Clients clients;
        int tokenLifetimeSeconds;
        List<User> users;
        List<Identity> identities;
        Guide guide;
        List<Channel> channels;
        Map<String, JsonObject> views;
        List<JsonObject> bulletins;
    }

    final Data data;
    final List<Programme> programmes = new ArrayList<>();
    private final List<String> genres = new ArrayList<>();
    private final long loadHour;
    String base;

    /**
     * Unlike a real guide, each channel only repeats its listed shows back to back, laid out once
     * at load from fromHours to toHours around the load hour. No programmes are added while the
     * server runs, so once the clock passes toHours the guide is empty.
     */
    Catalogue(Path file) throws IOException {
        data = new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Data.class);
        loadHour = StandInServer.now() / HOUR * HOUR;
        long from = loadHour + data.guide.fromHours * HOUR;
        long to = loadHour + data.guide.toHours * HOUR;
        int nextId = 100001;
        for (Channel c : data.channels) {
            long cycle = c.programmes.stream().mapToLong(s -> s.minutes * 60000L).sum();
            long t = loadHour + c.offset * 60000L;
            t -= ((t - from) / cycle + 1) * cycle;
            for (int i = 0; t < to; i = (i + 1) % c.programmes.size()) {
                Show s = c.programmes.get(i);
                long end = t + s.minutes * 60000L;
                if (end > from) {
                    programmes.add(new Programme(nextId++, c.id * 100 + i, c, s, t, end));
                }
                t = end;
            }
            for (Show s : c.programmes) {
                if (!genres.contains(s.genre)) genres.add(s.genre);
            }
        }
    }

    User user(String username) {
        return data.users.stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    User userById(String id) {
        return data.users.stream().filter(u -> String.valueOf(u.id).equals(id)).findFirst().orElse(null);
    }

    Identity identityByEmail(String email) {
        return data.identities.stream().filter(i -> i.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    Identity identityByMsisdn(String msisdn) {
        return data.identities.stream().filter(i -> i.msisdn.equals(msisdn)).findFirst().orElse(null);
    }

    String url(String path) {
        return base + path;
    }

    /** rest/myaccount/{categories}: only the categories asked for. */
    Map<String, Object> account(User u, String categories) {
        Set<String> asked = new HashSet<>(Arrays.asList(categories.split(",")));
        Map<String, Object> m = new LinkedHashMap<>();
        if (asked.contains("authentication")) {
            m.put("authentication", obj("paymentMethods", u.paymentMethods, "stronglyAuthenticated", u.stronglyAuthenticated));
        }
        if (asked.contains("devices")) m.put("devices", u.devices);
        if (asked.contains("netpvr") && u.networkRecordings) {
            m.put("netpvr", obj("contractId", u.id * 10 + 1, "id", u.id, "username", u.username));
        }
        if (asked.contains("services")) m.put("services", u.services);
        if (asked.contains("userInfo")) {
            m.put("userInfo", obj("entertainmentCredentials", obj("entertainmentCredentialsId", u.id, "username", u.username)));
        }
        return m;
    }

    /** rest/npvr/folders: the user's folder tree, counting the recordings in each folder. */
    Map<String, Object> folders(User u) {
        return folder(u, 0, "", u.folders);
    }

    private Map<String, Object> folder(User u, long id, String name, JsonArray children) {
        long now = StandInServer.now();
        List<Map<String, Object>> sub = new ArrayList<>();
        if (children != null) {
            for (JsonElement e : children) {
                JsonObject f = e.getAsJsonObject();
                Map<String, Object> m = folder(u, f.get("id").getAsLong(), f.get("name").getAsString(), f.getAsJsonArray("folders"));
                m.put("locked", f.has("pin"));
                sub.add(m);
            }
        }
        List<JsonObject> in = u.recordings.stream()
                .filter(r -> r.has("folderId") && r.get("folderId").getAsLong() == id).collect(Collectors.toList());
        return obj("id", id, "name", name, "locked", false,
                "recordingsCount", in.stream().filter(r -> r.get("endTimeUTC").getAsLong() <= now).count(),
                "newRecordingsCount", in.stream().filter(r -> r.get("endTimeUTC").getAsLong() <= now
                        && !(r.has("isWatched") && r.get("isWatched").getAsBoolean())).count(),
                "ongoingRecordingsCount", in.stream().filter(r -> r.get("startTimeUTC").getAsLong() <= now
                        && r.get("endTimeUTC").getAsLong() > now).count(),
                "folders", sub);
    }

    /**
     * rest/npvr/recordings[/ongoing|/scheduled]: the user's recordings in that state, sorted and
     * paged as asked.
     */
    List<JsonObject> recordings(User u, String state, Map<String, String> q) {
        long now = StandInServer.now();
        Comparator<JsonObject> order = "name".equals(q.get("sortBy"))
                ? Comparator.comparing(r -> r.get("name").getAsString())
                : Comparator.comparingLong(r -> r.get("startTimeUTC").getAsLong());
        if ("desc".equals(q.get("sortOrder"))) order = order.reversed();
        return u.recordings.stream()
                .filter(r -> {
                    long start = r.get("startTimeUTC").getAsLong(), end = r.get("endTimeUTC").getAsLong();
                    return "/ongoing".equals(state) ? start <= now && end > now
                            : "/scheduled".equals(state) ? start > now : end <= now;
                })
                .sorted(order)
                .skip(Long.parseLong(q.getOrDefault("pageOffset", "0")))
                .limit(Long.parseLong(q.getOrDefault("pageSize", String.valueOf(Integer.MAX_VALUE))))
                .collect(Collectors.toList());
    }

    /** epg/channels, epg/channels/live and epg/channels/{ids}, as the given user sees them. */
    List<Map<String, Object>> channels(User u, boolean liveOnly, Set<Integer> ids) {
        return data.channels.stream()
                .filter(c -> (!liveOnly || c.live) && (ids == null || ids.contains(c.id)))
                .sorted(Comparator.comparingInt(c -> u == null || u.channelOrder == null || !u.channelOrder.contains(c.id)
                        ? Integer.MAX_VALUE : u.channelOrder.indexOf(c.id)))
                .map(c -> obj("id", c.id, "name", c.name, "mediaType", c.mediaType,
                        "hiddenByUser", u != null && u.channelOrder != null && !u.channelOrder.contains(c.id),
                        "recordable", c.recordable && u != null && u.networkRecordings,
                        "recordableForAuthorized", c.recordable, "scrambled", c.scrambled,
                        "liveTvAccess", c.live ? u != null : null,
                        "logos", Arrays.asList(
                                obj("url", url("assets/images/logo-" + c.id + "?w=100&h=60"), "width", 100, "height", 60),
                                obj("url", url("assets/images/logo-" + c.id + "?w=200&h=120"), "width", 200, "height", 120))))
                .collect(Collectors.toList());
    }

    /**
     * epg/schedule: per channel asked for, the programmes that overlap the time range (Helsinki
     * wall-clock times "from,to"), with the fields asked for.
     */
    List<Map<String, Object>> schedule(String channelIds, String fields, String timeRange) {
        long now = StandInServer.now();
        long from = now, to = now + 24 * HOUR;
        if (timeRange != null) {
            String[] range = timeRange.split(",");
            from = "null".equals(range[0]) ? Long.MIN_VALUE : helsinki(range[0]);
            to = range.length < 2 || "null".equals(range[1]) ? Long.MAX_VALUE : helsinki(range[1]);
        }
        Set<String> wanted = fields == null ? null : new HashSet<>(Arrays.asList(fields.replace("showtype", "type").split(",")));
        List<Map<String, Object>> result = new ArrayList<>();
        String ids = channelIds != null ? channelIds
                : data.channels.stream().map(c -> String.valueOf(c.id)).collect(Collectors.joining(","));
        for (String id : ids.split(",")) {
            Channel c = data.channels.stream().filter(ch -> String.valueOf(ch.id).equals(id)).findFirst().orElse(null);
            if (c == null) continue;
            long f = from, t = to;
            List<Map<String, Object>> programs = programmes.stream()
                    .filter(p -> p.channel == c && p.end > f && p.start < t)
                    .map(p -> program(p, now))
                    .peek(m -> { if (wanted != null) m.keySet().retainAll(wanted); })
                    .collect(Collectors.toList());
            result.add(obj("channel", obj("id", c.id, "name", c.name), "programs", programs));
        }
        return result;
    }

    private static long helsinki(String localTime) {
        return LocalDateTime.parse(localTime).atZone(ZoneId.of("Europe/Helsinki")).toInstant().toEpochMilli();
    }

    /** The id of a genre in the programmes' genres. */
    int genreId(String genre) {
        return genres.indexOf(genre) + 1;
    }

    Map<String, Object> program(Programme p, long now) {
        String image = "assets/images/programme-" + p.metadataId;
        return obj("id", p.id, "metadataProgramId", p.metadataId, "name", p.show.title,
                "startTimeUTC", p.start, "endTimeUTC", p.end, "lengthMinutes", p.show.minutes,
                "shortDescription", p.show.description, "type", p.show.type, "isPopular", p.show.popular,
                "status", p.end <= now ? "past" : p.start <= now ? "live" : "upcoming",
                "genres", Arrays.asList(obj("id", genreId(p.show.genre), "name", p.show.genre)),
                "channel", obj("id", p.channel.id),
                "images", obj("poster", obj("widescreen", obj(
                        "small", url(image + "?w=140&h=79"),
                        "medium", url(image + "?w=320&h=180"),
                        "xLarge", url(image + "?w=600&h=338")))));
    }

    /**
     * programs/popular/{platform}: the popular programmes that have not ended, soonest first, as
     * a HAL page of watchables.
     */
    Map<String, Object> popular(String platform, int size) {
        long now = StandInServer.now();
        List<Map<String, Object>> watchables = programmes.stream()
                .filter(p -> p.show.popular && p.end > now && !"other".equals(p.show.type))
                .sorted(Comparator.comparingLong(p -> p.start))
                .limit(size)
                .map(p -> obj("id", String.valueOf(p.id), "type", "series".equals(p.show.type) ? "episode" : "film",
                        "sourceType", "privirel-program", "name", p.show.title, "description", p.show.description,
                        "genres", Arrays.asList(p.show.genre), "metadataProgramId", p.metadataId,
                        "startTimeUTC", p.start, "endTimeUTC", p.end, "channelId", p.channel.id,
                        "channelName", p.channel.name,
                        "defaultCoverImage", obj("url", url("assets/images/programme-" + p.metadataId + "{?w,h}"),
                                "width", 1280, "height", 720)))
                .collect(Collectors.toList());
        return obj("page", obj("number", 0, "size", size, "totalElements", watchables.size(), "totalPages", 1),
                "_links", obj("self", obj("href", url("watchable/V5/programs/popular/" + platform + "?size=" + size))),
                "_embedded", obj("watchables", watchables));
    }

    /** views/{page}/{platform}: the page from the data file as a HAL view with its blocks embedded. */
    JsonObject view(String page, String platform) {
        JsonObject v = data.views.get(page);
        if (v == null) return null;
        JsonObject view = new JsonObject();
        view.addProperty("id", page);
        view.add("description", v.get("description"));
        JsonObject links = new JsonObject();
        JsonObject self = new JsonObject();
        self.addProperty("href", url("view/V5/views/" + page + "/" + platform));
        links.add("self", self);
        view.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add("blocks", resolveLinks(v.get("blocks").deepCopy()));
        view.add("_embedded", embedded);
        return view;
    }

    private JsonElement resolveLinks(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::resolveLinks);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if ("href".equals(m.getKey()) && !m.getValue().getAsString().contains("://")) {
                    m.setValue(new JsonPrimitive(url(m.getValue().getAsString())));
                } else {
                    resolveLinks(m.getValue());
                }
            }
        }
        return e;
    }

    /** news/{platform}: the bulletins, newest first. */
    List<Map<String, Object>> bulletins() {
        return data.bulletins.stream()
                .sorted(Comparator.comparingInt(b -> b.get("hoursAgo").getAsInt()))
                .map(b -> obj("id", b.get("id").getAsString(), "title", b.get("title").getAsString(),
                        "description", b.get("description").getAsString(),
                        "published", loadHour - b.get("hoursAgo").getAsInt() * HOUR,
                        "imageUrl", url("assets/images/" + b.get("image").getAsString() + "?w=600&h=338"),
                        "actions", b.get("actions")))
                .collect(Collectors.toList());
    }
}
