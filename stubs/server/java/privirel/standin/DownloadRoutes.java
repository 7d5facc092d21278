package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import privirel.standin.Catalogue.User;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;
import static privirel.standin.StandInServer.string;

/**
 * Downloads for offline viewing (WatchableAPI buildVideoDownloadUrl, UserAccountAPI reportDownload)
 * and the DRMtoday-like licence server that DrmTodayMediaDrmCallback posts to. A bought or rented
 * film or episode offers a download link; its download options give a DASH stream and a licence session
 * for the asking device. The first offline licence registers the device for the user, within the
 * quota of standin-downloads.json; a device of another user or one over the quota is refused with
 * the reason in the x-dt-error-message header, as the app reads it. The audiobook API
 * (AudioBookApi) answers a book's play request that carries an x-api-key with a redirect to its stream.
 */
public final class DownloadRoutes {
    static final class Data {
        int licenceHours, deviceQuota;
        Map<String, String> audiobooks;
    }

    /** A licence session handed out with download options: who asked, from which device, for what. */
    private static final class Session {
        final User user;
        final String deviceId, titleId;

        Session(User user, String deviceId, String titleId) {
            this.user = user;
            this.deviceId = deviceId;
            this.titleId = titleId;
        }
    }

    private final Catalogue catalogue;
    private final VodRoutes vod;
    private final Data data;
    private final Map<String, Session> sessions = new HashMap<>();
    /** "user/title" of each download the app reported, for tests. */
    public final List<String> reported = new CopyOnWriteArrayList<>();
    /** Ids of the audiobooks whose play address was asked for, for tests. */
    public final List<String> booksAsked = new CopyOnWriteArrayList<>();

    DownloadRoutes(StandInServer server, Catalogue catalogue, VodRoutes vod, Path dataFile) throws IOException {
        this.catalogue = catalogue;
        this.vod = vod;
        data = new Gson().fromJson(read(dataFile.resolveSibling("standin-downloads.json")), Data.class);
        int required = StandInServer.REQUIRED, none = StandInServer.NONE;
        server.route("POST", "/downloads/titles/([^/]+)/download-options", required, r -> options(r, r.path(1)));
        server.route("POST", "/downloads/titles/([^/]+)/report", required, r -> report(r, r.path(1)));
        server.route("POST", "/downloads/license/widevine", none, this::licence);
        server.route("GET", "/downloads/streams/([^/]+)/manifest.mpd", none, r -> manifest());
        // Every segment, init or media, is 4096 zero bytes rather than MP4 data, so a player can
        // fetch it but not decode it.
        server.route("GET", "/downloads/streams/([^/]+)/([^/]+)", none, r -> new byte[4096]);
        // AudioBookApi: the play address of a book, as a redirect, for a request with the app's API key
        server.route("GET", "/books/books/([^/]+)/play", none, r -> bookPlay(r, r.path(1)));
        server.route("GET", "/books/streams/([^/]+)/audio.mpd", none, r -> audioManifest());
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** The download link of a bought or rented film or episode (VodRoutes puts it in the title's video). */
    static List<Map<String, Object>> links(Catalogue catalogue, String titleId) {
        String base = "downloads/titles/" + titleId;
        return Collections.singletonList(obj("resolution", "HD", "_links", obj(
                "downloadLink", obj("href", catalogue.url(base + "/download-options")),
                "reportUrl", obj("href", catalogue.url(base + "/report")))));
    }

    /** download-options: the stream and a licence session for the device, for a title the user has bought or rented. */
    private Object options(Request r, String titleId) {
        String deviceId = string(r.json, "deviceId");
        if (!vod.owns(r.user, titleId)) throw new HttpError(403, obj("error", "not_entitled"));
        if (deviceId == null) throw new HttpError(400, obj("error", "invalid_device"));
        String session = UUID.randomUUID().toString();
        sessions.put(session, new Session(r.user, deviceId, titleId));
        return obj("requestRouterUrl", catalogue.url("downloads/streams/" + titleId + "/manifest.mpd"),
                "entitlement", obj("drmConfigList", Collections.singletonList(obj("assetId", "offline-" + titleId,
                                "merchant", "standin", "sessionId", session, "userId", String.valueOf(r.user.id))),
                        "licenseServerUrls", obj("widevineLicenseServerURL", catalogue.url("downloads/license/widevine"))),
                "usageStats", obj("sessionId", session, "viewType", "offline", "viewId", titleId));
    }

    /**
     * license/widevine: an offline licence for the session of the custom data header, valid for
     * licenceHours; the device is registered for the user if the quota allows.
     */
    private Object licence(Request r) {
        String customData = r.headers.getFirst("x-dt-custom-data");
        JsonObject merchant = customData == null ? new JsonObject()
                : new Gson().fromJson(new String(Base64.getUrlDecoder().decode(customData), StandardCharsets.UTF_8), JsonObject.class);
        Session s = sessions.get(string(merchant, "sessionId"));
        if (s == null) throw refused("invalid_offer");
        boolean otherUsers = catalogue.data.users.stream().anyMatch(u -> u != s.user && u.offlineDevices.contains(s.deviceId));
        if (otherUsers) throw refused("device_belongs_someone_else");
        if (!s.user.offlineDevices.contains(s.deviceId) && s.user.offlineDevices.size() >= data.deviceQuota) {
            throw refused("no_quota_left");
        }
        s.user.offlineDevices.add(s.deviceId);
        // The licence is base64 JSON naming the asset and its expiry. A Widevine licence server
        // instead answers with a licence message for the device's CDM.
        String licence = new Gson().toJson(obj("assetId", "offline-" + s.titleId,
                "expires", StandInServer.now() + data.licenceHours * Catalogue.HOUR));
        return obj("license", Base64.getEncoder().encodeToString(licence.getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpError refused(String reason) {
        return new HttpError(403, obj("error", reason), Collections.singletonMap("x-dt-error-message", reason));
    }

    /** report: a finished download, from a device registered for the user. */
    private Object report(Request r, String titleId) {
        if (!r.user.offlineDevices.contains(string(r.json, "deviceId"))) throw new HttpError(403, obj("error", "invalid_device"));
        reported.add(r.user.username + "/" + titleId);
        return null;
    }

    private Object bookPlay(Request r, String bookId) {
        booksAsked.add(bookId);
        if (r.headers.getFirst("x-api-key") == null) throw new HttpError(401, obj("error", "missing_api_key"));
        if (!data.audiobooks.containsKey(bookId)) throw new HttpError(404, obj("error", "not_found"));
        if (!String.valueOf(r.query.get("userId")).matches("[0-9]+")) throw new HttpError(400, obj("error", "invalid_user"));
        return java.net.URI.create(catalogue.url("books/streams/" + bookId + "/audio.mpd"));
    }

    private static String audioManifest() {
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
                + "<Period>" + audio("en") + "</Period></MPD>";
    }

    /** A ten-second Widevine-protected DASH stream in two video qualities and two audio languages. */
    private static String manifest() {
        String drm = "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh>AAAAL3Bzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAAA9zdGFuZGluLW9mZmxpbmU=</cenc:pssh></ContentProtection>";
        String segments = "<SegmentTemplate timescale=\"1000\" duration=\"5000\" initialization=\"$RepresentationID$-init.mp4\""
                + " media=\"$RepresentationID$-$Number$.m4s\" startNumber=\"1\"/>";
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">" + drm + segments
                + "<Representation id=\"v360\" bandwidth=\"800000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\"/>"
                + "<Representation id=\"v720\" bandwidth=\"2400000\" codecs=\"avc1.4d401f\" width=\"1280\" height=\"720\"/>"
                + "</AdaptationSet>"
                + audio("en") + audio("fi")
                + "</Period></MPD>";
    }

    private static String audio(String language) {
        return "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"" + language + "\">"
                + "<SegmentTemplate timescale=\"1000\" duration=\"5000\" initialization=\"$RepresentationID$-init.mp4\""
                + " media=\"$RepresentationID$-$Number$.m4s\" startNumber=\"1\"/>"
                + "<Representation id=\"a-" + language + "\" bandwidth=\"128000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\"/>"
                + "</AdaptationSet>";
    }
}
