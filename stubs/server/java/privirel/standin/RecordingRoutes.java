package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import privirel.standin.Catalogue.Programme;
import privirel.standin.Catalogue.User;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * Network recordings beyond the catalogue's folder tree and recording lists: recording a
 * programme, series rules (a rule records every programme of its channel whose title matches
 * its pattern on its days), folders (create, rename, delete, PIN), the recycle bin, duplicates
 * (recordings of the same programme), expiring recordings, the quota that counts what is recorded,
 * and the play options of a recording. Users' quotas, PINs and the recordings they start with come
 * from stubs/server/standin-recordings.json.
 */
public final class RecordingRoutes {
    private static final long DAY = 24 * Catalogue.HOUR;

    static final class Seed {
        int channel, airing, expiresInDays;
        String title;
        long folderId;
        boolean watched;
    }

    static final class Data {
        Map<String, Integer> quotaHours;
        Map<String, Map<String, String>> pins;
        Map<String, List<Seed>> recordings;
    }

    private final Catalogue catalogue;
    private final Data data;
    private final Map<String, List<JsonObject>> bins = new HashMap<>();
    private long nextId = 900001;
    /** Ids of the recordings whose stream manifest was loaded, once per load, for tests. */
    public final List<Long> streamed = new CopyOnWriteArrayList<>();

    RecordingRoutes(StandInServer server, Catalogue catalogue, Path file) throws IOException {
        this.catalogue = catalogue;
        data = new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Data.class);
        long now = StandInServer.now();
        for (User u : catalogue.data.users) {
            data.pins.getOrDefault(u.username, Map.of()).forEach((id, pin) -> folder(u, Long.parseLong(id)).addProperty("pin", pin));
            for (Seed s : data.recordings.getOrDefault(u.username, List.of())) {
                Programme p = catalogue.programmes.stream()
                        .filter(x -> x.channel.id == s.channel && x.show.title.equals(s.title) && x.end <= now)
                        .sorted(Comparator.comparingLong(x -> -x.start)).skip(s.airing).findFirst().orElseThrow();
                JsonObject r = recording(u, p, s.folderId, null);
                r.addProperty("isWatched", s.watched);
                if (s.expiresInDays > 0) r.addProperty("validToUTC", now + s.expiresInDays * DAY);
                u.recordings.add(r);
            }
        }
        String n = "/backend/rest/npvr/";
        int req = StandInServer.REQUIRED;
        server.route("GET", n + "recordings/quota", req, r -> quota(user(r)));
        server.route("GET", n + "recordings/info/([0-9]+)", req, r -> own(user(r), Long.parseLong(r.path(1))));
        server.route("GET", n + "recordings/folder/([0-9]+)", req, r -> obj("recordings",
                list(user(r), x -> x.get("folderId").getAsLong() == Long.parseLong(r.path(1)), r.query)));
        server.route("GET", n + "recordings/types/([a-z]+)", req, r -> obj("recordings",
                list(user(r), x -> r.path(1).equals(x.get("showType").getAsString()), r.query)));
        server.route("GET", n + "recordings/expiring", req, r -> obj("recordings",
                list(user(r), x -> x.get("validToUTC").getAsLong() < StandInServer.now() + 7 * DAY, r.query)));
        server.route("GET", n + "recordings/duplicates", req, r -> duplicates(user(r)));
        server.route("GET", n + "recordings/recycle", req, r -> bin(user(r), r.query));
        server.route("PUT", n + "recordings/recycle", req, r -> obj("restored", restore(user(r), ids(r.form))));
        server.route("DELETE", n + "recordings/recycle", req, r -> obj("removed", purge(user(r), ids(r.query))));
        server.route("PUT", n + "recordings", req, r -> obj("recordingId", add(user(r), r.form)));
        server.route("DELETE", n + "recordings/([0-9]+)", req, r -> delete(user(r), List.of(Long.parseLong(r.path(1)))));
        server.route("PUT", n + "recordings/delete", req, r -> delete(user(r), ids(r.form)));
        server.route("POST", n + "recordings/([0-9]+)", req, r -> watched(user(r), Long.parseLong(r.path(1)), r.form));
        server.route("PUT", n + "recordings/move", req, r -> move(user(r), r.form));
        server.route("PUT", n + "recordings/wildcard", req, r -> obj("recordingId", addRule(user(r), r.form)));
        server.route("POST", n + "recordings/wildcard/([0-9]+)", req, r -> modifyRule(user(r), rule(user(r), r.path(1)), r.form));
        server.route("DELETE", n + "recordings/id/([0-9]+)", req, r -> removeRule(user(r), rule(user(r), r.path(1))));
        server.route("PUT", n + "folders", req, r -> obj("folderId", addFolder(user(r), r.form)));
        server.route("POST", n + "folders/([0-9]+)/name", req, r -> rename(folder(user(r), Long.parseLong(r.path(1))), r.query.get("name")));
        server.route("DELETE", n + "folders/([0-9]+)", req, r -> deleteFolder(user(r), Long.parseLong(r.path(1)),
                Boolean.parseBoolean(r.query.get("contentsOnly"))));
        server.route("POST", n + "folders/pin/([0-9]+)", req, r -> checkPin(folder(user(r), Long.parseLong(r.path(1))), r.form.get("pin")));
        server.route("PUT", n + "folders/pin/([0-9]+)", req, r -> setPin(folder(user(r), Long.parseLong(r.path(1))), r.form.get("pin")));
        server.route("DELETE", n + "folders/pin/([0-9]+)", req, r -> setPin(folder(user(r), Long.parseLong(r.path(1))), null));
        server.route("GET", "/epg-api/epg/program/wildcard", StandInServer.OPTIONAL, r -> obj("programs", matches(
                Integer.parseInt(r.query.get("channelId")), r.query.get("wildcard"), null).stream()
                .map(p -> catalogue.program(p, StandInServer.now())).collect(Collectors.toList())));
        server.route("POST", "/watchable/V5/recordings/play-options/([0-9]+)/([^/]+)", req, r -> play(user(r), Long.parseLong(r.path(1))));
        server.route("GET", "/watchable/V5/recordings/streams/([0-9]+)/manifest.mpd", StandInServer.NONE, r -> {
            streamed.add(Long.parseLong(r.path(1)));
            return MANIFEST;
        });
    }

    private static final String MANIFEST = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"1\" bandwidth=\"500000\" codecs=\"avc1.42c01e\""
            + " width=\"640\" height=\"360\"><BaseURL>video.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>";

    private static User user(Request r) {
        if (!r.user.networkRecordings) throw new HttpError(403, obj("error", "no_network_recordings"));
        return r.user;
    }

    private static HttpError error(int status, String error) {
        return new HttpError(status, obj("error", error));
    }

    private static List<Long> ids(Map<String, String> values) {
        String s = values.get("programId");
        return s == null ? null : Arrays.stream(s.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

    private static long id(JsonObject r) {
        return r.get("programId").getAsLong();
    }

    /** A recording of the programme, its state, validity and PIN protection as of now. */
    private JsonObject recording(User u, Programme p, long folderId, JsonObject rule) {
        JsonObject r = new Gson().toJsonTree(obj("programId", p.id, "metadataId", p.metadataId, "name", p.show.title,
                "description", p.show.description, "channelId", p.channel.id, "channelName", p.channel.name,
                "startTimeUTC", p.start, "endTimeUTC", p.end, "duration", p.show.minutes * 60, "showType", p.show.type,
                "folderId", folderId, "isWatched", false, "validToUTC", p.end + 365 * DAY,
                "recordingType", rule == null ? "individual" : "wildcard",
                "recordingId", rule == null ? null : rule.get("recordingId"),
                "recordingWildcard", rule == null ? null : rule.get("wildcard"))).getAsJsonObject();
        return fresh(u, r);
    }

    private JsonObject fresh(User u, JsonObject r) {
        long now = StandInServer.now();
        r.addProperty("recordingState", r.get("startTimeUTC").getAsLong() > now ? "scheduled"
                : r.get("endTimeUTC").getAsLong() > now ? "ongoing" : "finished");
        JsonObject f = findFolder(u.folders, r.get("folderId").getAsLong());
        r.addProperty("protectedItem", f != null && f.has("pin"));
        return r;
    }

    private JsonObject own(User u, long id) {
        return fresh(u, u.recordings.stream().filter(r -> id(r) == id).findFirst()
                .orElseThrow(() -> error(404, "not_found")));
    }

    /** The finished recordings that pass the test, filtered, sorted and paged as asked. */
    private List<JsonObject> list(User u, Predicate<JsonObject> test, Map<String, String> q) {
        long now = StandInServer.now();
        String filter = q.getOrDefault("filter", "").toLowerCase();
        Comparator<JsonObject> order = "name".equals(q.get("sortBy"))
                ? Comparator.comparing(r -> r.get("name").getAsString())
                : Comparator.comparingLong(r -> r.get("startTimeUTC").getAsLong());
        if (!"asc".equals(q.get("sortOrder"))) order = order.reversed();
        return u.recordings.stream()
                .filter(r -> r.get("endTimeUTC").getAsLong() <= now && test.test(r)
                        && r.get("name").getAsString().toLowerCase().contains(filter))
                .sorted(order)
                .skip(Long.parseLong(q.getOrDefault("pageOffset", "0")))
                .limit(Long.parseLong(q.getOrDefault("pageSize", String.valueOf(Integer.MAX_VALUE))))
                .map(r -> fresh(u, r))
                .collect(Collectors.toList());
    }

    /** Hours of the quota left after everything recorded and scheduled. */
    private Map<String, Object> quota(User u) {
        int total = data.quotaHours.getOrDefault(u.username, 0);
        long usedSeconds = u.recordings.stream().mapToLong(r -> r.get("duration").getAsLong()).sum();
        return obj("hoursLeft", Math.max(0, total - (int) Math.ceil(usedSeconds / 3600.0)),
                "percentageUsed", total == 0 ? 100 : (int) Math.min(100, usedSeconds * 100 / (total * 3600L)));
    }

    /** Recordings of a programme recorded more than once. */
    private Map<String, Object> duplicates(User u) {
        Map<Long, Long> counts = u.recordings.stream().collect(Collectors.groupingBy(r -> r.get("metadataId").getAsLong(), Collectors.counting()));
        List<JsonObject> found = list(u, r -> counts.get(r.get("metadataId").getAsLong()) > 1, Map.of());
        found.forEach(r -> r.addProperty("duplicate", true));
        return obj("recordings", found, "total", found.size());
    }

    private List<JsonObject> bin(User u) {
        return bins.computeIfAbsent(u.username, k -> new ArrayList<>());
    }

    private Map<String, Object> bin(User u, Map<String, String> q) {
        List<JsonObject> page = bin(u).stream()
                .sorted(Comparator.comparingLong(r -> -r.get("removalDateUTC").getAsLong()))
                .skip(Long.parseLong(q.getOrDefault("pageOffset", "0")))
                .limit(Long.parseLong(q.getOrDefault("pageSize", String.valueOf(Integer.MAX_VALUE))))
                .collect(Collectors.toList());
        long seconds = bin(u).stream().mapToLong(r -> r.get("duration").getAsLong()).sum();
        return obj("recordings", page, "total", bin(u).size(), "requiredQuota", (int) Math.ceil(seconds / 3600.0));
    }

    /** Finished recordings go to the recycle bin; scheduled and ongoing ones are cancelled. */
    private Object delete(User u, List<Long> ids) {
        long now = StandInServer.now();
        for (long id : ids) {
            JsonObject r = own(u, id);
            u.recordings.remove(r);
            if (r.get("endTimeUTC").getAsLong() <= now) {
                r.addProperty("removalDateUTC", now);
                bin(u).add(r);
            }
        }
        return null;
    }

    /** Restores the recordings asked for, or the whole bin, if the quota has room for them. */
    private int restore(User u, List<Long> ids) {
        List<JsonObject> chosen = bin(u).stream().filter(r -> ids == null || ids.contains(id(r))).collect(Collectors.toList());
        long seconds = chosen.stream().mapToLong(r -> r.get("duration").getAsLong()).sum();
        if (seconds / 3600.0 > (int) quota(u).get("hoursLeft")) throw error(507, "quota_exceeded");
        bin(u).removeAll(chosen);
        chosen.forEach(r -> r.remove("removalDateUTC"));
        chosen.forEach(r -> r.addProperty("folderId", findFolder(u.folders, r.get("folderId").getAsLong()) == null
                ? 0 : r.get("folderId").getAsLong()));
        u.recordings.addAll(chosen);
        return chosen.size();
    }

    private int purge(User u, List<Long> ids) {
        List<JsonObject> chosen = bin(u).stream().filter(r -> ids == null || ids.contains(id(r))).collect(Collectors.toList());
        bin(u).removeAll(chosen);
        return chosen.size();
    }

    private Programme programme(long id) {
        return catalogue.programmes.stream().filter(p -> p.id == id).findFirst().orElseThrow(() -> error(404, "not_found"));
    }

    /** Records a programme that has not ended on a recordable channel, if the quota has room. */
    private long add(User u, Map<String, String> form) {
        Programme p = programme(Long.parseLong(form.get("programId")));
        if (!p.channel.recordable) throw error(400, "not_recordable");
        if (p.end <= StandInServer.now()) throw error(400, "already_ended");
        if (u.recordings.stream().anyMatch(r -> id(r) == p.id)) throw error(400, "already_exists");
        if ((int) quota(u).get("hoursLeft") * 60 < p.show.minutes) throw error(507, "quota_exceeded");
        long folderId = form.get("folderId") == null ? 0 : Long.parseLong(form.get("folderId"));
        folder(u, folderId);
        u.recordings.add(recording(u, p, folderId, null));
        return p.id;
    }

    private Object watched(User u, long id, Map<String, String> form) {
        own(u, id).addProperty("isWatched", Boolean.parseBoolean(form.get("watched")));
        return null;
    }

    private Object move(User u, Map<String, String> form) {
        long folderId = Long.parseLong(form.get("folderId"));
        folder(u, folderId);
        for (long id : ids(form)) {
            own(u, id).addProperty("folderId", folderId);
        }
        return null;
    }

    private JsonObject rule(User u, String id) {
        return u.wildcardRules.stream().filter(r -> r.get("recordingId").getAsString().equals(id)).findFirst()
                .orElseThrow(() -> error(404, "not_found"));
    }

    private static final List<String> DAYS = List.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");

    /** Programmes on the channel whose title matches the pattern ('*' for any text), on the days if given. */
    private List<Programme> matches(int channelId, String pattern, String days) {
        String regex = Arrays.stream(pattern.toLowerCase().split("\\*", -1)).map(s -> s.isEmpty() ? "" : java.util.regex.Pattern.quote(s))
                .collect(Collectors.joining(".*"));
        long now = StandInServer.now();
        return catalogue.programmes.stream()
                .filter(p -> p.channel.id == channelId && p.end > now && p.show.title.toLowerCase().matches(regex)
                        && (days == null || Arrays.asList(days.split(",")).contains(DAYS.get(
                        java.time.Instant.ofEpochMilli(p.start).atZone(java.time.ZoneId.of("Europe/Helsinki")).getDayOfWeek().ordinal()))))
                .collect(Collectors.toList());
    }

    /** Schedules what an active rule matches and drops the scheduled recordings it no longer does. */
    private void apply(User u, JsonObject rule) {
        long ruleId = rule.get("recordingId").getAsLong(), now = StandInServer.now();
        u.recordings.removeIf(r -> r.has("recordingId") && !r.get("recordingId").isJsonNull()
                && r.get("recordingId").getAsLong() == ruleId && r.get("startTimeUTC").getAsLong() > now);
        List<Programme> found = rule.get("active").getAsInt() == 1
                ? matches(rule.get("channelId").getAsInt(), rule.get("wildcard").getAsString(), rule.has("days") ? rule.get("days").getAsString() : null) : List.of();
        for (Programme p : found) {
            if (u.recordings.stream().noneMatch(r -> id(r) == p.id)) {
                u.recordings.add(recording(u, p, rule.get("folderId").getAsLong(), rule));
            }
        }
        JsonObject f = findFolder(u.folders, rule.get("folderId").getAsLong());
        rule.addProperty("folderName", f == null || !f.has("name") ? "" : f.get("name").getAsString());
        rule.addProperty("matches", found.size());
    }

    private void setRule(User u, JsonObject rule, Map<String, String> form) {
        if (form.get("wildcardPattern") != null) {
            if (form.get("wildcardPattern").replace("*", "").trim().isEmpty()) throw error(400, "invalid_wildcard");
            rule.addProperty("wildcard", form.get("wildcardPattern"));
        }
        if (form.get("channelId") != null) rule.addProperty("channelId", Integer.parseInt(form.get("channelId")));
        if (form.get("folderId") != null) {
            folder(u, Long.parseLong(form.get("folderId")));
            rule.addProperty("folderId", Long.parseLong(form.get("folderId")));
        }
        if (form.get("days") != null) rule.addProperty("days", form.get("days"));
        if (form.get("active") != null) rule.addProperty("active", Boolean.parseBoolean(form.get("active")) ? 1 : 0);
        if (u.wildcardRules.stream().anyMatch(r -> r != rule && r.get("channelId").equals(rule.get("channelId"))
                && r.get("wildcard").equals(rule.get("wildcard")))) throw error(422, "duplicate_wildcard");
    }

    private long addRule(User u, Map<String, String> form) {
        JsonObject rule = new JsonObject();
        rule.addProperty("recordingId", nextId++);
        rule.addProperty("active", 1);
        rule.addProperty("startTime", java.time.Instant.ofEpochMilli(StandInServer.now()).toString());
        setRule(u, rule, form);
        u.wildcardRules.add(rule);
        apply(u, rule);
        return rule.get("recordingId").getAsLong();
    }

    private Object modifyRule(User u, JsonObject rule, Map<String, String> form) {
        setRule(u, rule, form);
        apply(u, rule);
        return null;
    }

    private Object removeRule(User u, JsonObject rule) {
        rule.addProperty("active", 0);
        apply(u, rule);
        u.wildcardRules.remove(rule);
        return null;
    }

    private static JsonObject findFolder(JsonArray folders, long id) {
        if (id == 0) return new JsonObject();
        for (JsonElement e : folders == null ? new JsonArray() : folders) {
            JsonObject f = e.getAsJsonObject();
            JsonObject found = f.get("id").getAsLong() == id ? f : findFolder(f.getAsJsonArray("folders"), id);
            if (found != null) return found;
        }
        return null;
    }

    private static JsonObject folder(User u, long id) {
        JsonObject f = findFolder(u.folders, id);
        if (f == null) throw error(404, "no_such_folder");
        return f;
    }

    private long addFolder(User u, Map<String, String> form) {
        String name = form.get("name");
        if (name == null || name.trim().isEmpty()) throw error(400, "invalid_name");
        long parentId = form.get("parentFolderId") == null ? 0 : Long.parseLong(form.get("parentFolderId"));
        JsonObject parent = folder(u, parentId);
        JsonArray siblings = parentId == 0 ? u.folders : parent.getAsJsonArray("folders");
        if (siblings == null) parent.add("folders", siblings = new JsonArray());
        JsonObject f = new JsonObject();
        f.addProperty("id", nextId++);
        f.addProperty("name", name.trim());
        if (form.get("pin") != null) f.addProperty("pin", form.get("pin"));
        siblings.add(f);
        return f.get("id").getAsLong();
    }

    private static Object rename(JsonObject folder, String name) {
        if (name == null || name.trim().isEmpty()) throw error(400, "invalid_name");
        folder.addProperty("name", name.trim());
        return null;
    }

    /** Deletes the folder's recordings (to the recycle bin) and, unless contentsOnly, the folder and its subfolders. */
    private Object deleteFolder(User u, long id, boolean contentsOnly) {
        JsonObject f = folder(u, id);
        List<Long> ids = new ArrayList<>();
        collect(f, ids);
        if (contentsOnly) ids.retainAll(List.of(id));
        delete(u, u.recordings.stream().filter(r -> ids.contains(r.get("folderId").getAsLong())).map(RecordingRoutes::id)
                .collect(Collectors.toList()));
        if (!contentsOnly) remove(u.folders, f);
        return null;
    }

    private static void collect(JsonObject f, List<Long> ids) {
        ids.add(f.get("id").getAsLong());
        if (f.has("folders")) f.getAsJsonArray("folders").forEach(e -> collect(e.getAsJsonObject(), ids));
    }

    private static void remove(JsonArray folders, JsonObject f) {
        if (folders == null || folders.remove(f)) return;
        folders.forEach(e -> remove(e.getAsJsonObject().getAsJsonArray("folders"), f));
    }

    private static Object checkPin(JsonObject folder, String pin) {
        if (folder.has("pin") && !folder.get("pin").getAsString().equals(pin)) throw error(403, "wrong_pin");
        return null;
    }

    private static Object setPin(JsonObject folder, String pin) {
        if (pin == null) {
            folder.remove("pin");
        } else if (!pin.matches("[0-9]{4}")) {
            throw error(400, "invalid_pin");
        } else {
            folder.addProperty("pin", pin);
        }
        return null;
    }

    /** The stream of a finished or ongoing recording. */
    private Map<String, Object> play(User u, long id) {
        JsonObject r = own(u, id);
        if ("scheduled".equals(r.get("recordingState").getAsString())) throw error(404, "not_recorded");
        String stream = "recording-" + id;
        return obj("requestRouterUrl", catalogue.url("watchable/V5/recordings/streams/" + id + "/manifest.mpd"),
                "entitlement", obj("drmConfigList", List.of(obj("assetId", stream, "merchant", "standin",
                                "sessionId", "session-" + stream, "userId", String.valueOf(u.id))),
                        "licenseServerUrls", obj("widevineLicenseServerURL", catalogue.url("watchable/V5/license/widevine"))),
                "usageStats", obj("sessionId", "session-" + stream, "viewType", "recording", "viewId", String.valueOf(id)));
    }
}
