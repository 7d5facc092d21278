/*
 * Builds its routes when constructed, reading channels and programmes from the Catalogue and
 * keeping stream tokens and nonces in plain in-memory collections. A live-url request stores a
 * random token against the channel id, and the router returns the manifest URI only when the token
 * maps to the same channel id as the path. The manifest route needs no token: it records the
 * channel id in manifestsLoaded and returns a fixed Widevine DASH document. Verify removes the
 * nonce it checks, so a nonce that was never issued or was already used gives false. Unknown
 * channel or programme ids give a 404 HttpError.
 */
package privirel.standin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import privirel.standin.Catalogue.Channel;
import privirel.standin.Catalogue.Programme;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * The guide and live TV beyond the catalogue's channels and schedule: programme details, each
 * user's channel order, live stream urls with their DRMtoday entitlement, the request router that
 * sends a player holding a valid stream token on to the channel's DASH manifest, and the device
 * integrity service (nonce, then a verdict on the token the app builds with it).
 */
public final class GuideRoutes {
    private final Catalogue catalogue;
    /** Stream tokens handed out with a live url: token to channel id. */
    private final Map<String, Integer> streamTokens = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    /** The channel id of each manifest a player has loaded, for tests. */
    public final List<Integer> manifestsLoaded = new CopyOnWriteArrayList<>();

    GuideRoutes(StandInServer server, Catalogue catalogue) {
        this.catalogue = catalogue;
        int none = StandInServer.NONE, optional = StandInServer.OPTIONAL, required = StandInServer.REQUIRED;
        server.route("GET", "/epg-api/epg/program/([0-9]+)", optional, r -> obj("programs", List.of(details(r))));
        server.route("PUT", "/backend/rest/npvr/settings/channelorder/([0-9,]+)", required, this::channelOrder);
        server.route("GET", "/epg-api/epg/channels/([0-9]+)/url", required, this::liveUrl);
        server.route("GET", "/live/router/([0-9]+)", none, this::route);
        server.route("GET", "/live/([0-9]+)/manifest.mpd", none, this::manifest);
        server.route("GET", "/integrity/api/v1/nonce", none, r -> obj("nonce", newNonce()));
        server.route("POST", "/integrity/api/v1/verify", none, r -> obj("verdict", verify(r.json)));
    }

    private Map<String, Object> details(Request r) {
        long id = Long.parseLong(r.path(1));
        Programme p = catalogue.programmes.stream().filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new HttpError(404, obj("error", "not_found")));
        Map<String, Object> m = catalogue.program(p, StandInServer.now());
        String fields = r.query.get("includeField");
        if (fields != null) {
            m.keySet().retainAll(Arrays.asList(fields.replace("showtype", "type").split(",")));
        }
        return m;
    }

    /** The visible channels in order; every other channel becomes hidden. */
    private Object channelOrder(Request r) {
        if (!r.user.networkRecordings) throw new HttpError(403, obj("error", "no_network_recordings"));
        List<Integer> order = Arrays.stream(r.path(1).split(",")).map(Integer::valueOf).collect(Collectors.toList());
        for (Integer id : order) {
            channel(id);
        }
        r.user.channelOrder = order;
        return null;
    }

    private Map<String, Object> liveUrl(Request r) {
        Channel c = channel(Integer.parseInt(r.path(1)));
        if (!c.live) throw new HttpError(403, obj("error", "no_live_tv_access"));
        String token = UUID.randomUUID().toString();
        streamTokens.put(token, c.id);
        String drm = r.query.getOrDefault("drm", "wv");
        return obj("requestRouterUrl", catalogue.url("live/router/" + c.id + "?token=" + token),
                "entitlement", obj("status", "ok", "titleId", "channel-" + c.id, "offerId", "live",
                        "drmTodayEntitlement", obj("assetId", "channel-" + c.id, "merchant", "standin",
                                "userId", String.valueOf(r.user.id), "sessionId", token, "upFrontAuthToken", token,
                                "widevineLicenseServerURL", "wv".equals(drm) ? catalogue.url("drm/license/widevine") : null,
                                "playReadyLicenseServerURL", "playready".equals(drm) ? catalogue.url("drm/license/playready") : null)));
    }

    private Object route(Request r) {
        Integer channel = streamTokens.get(r.query.get("token"));
        if (channel == null || channel != Integer.parseInt(r.path(1))) {
            throw new HttpError(403, obj("error", "invalid_stream_token"));
        }
        return URI.create(catalogue.url("live/" + channel + "/manifest.mpd"));
    }

    /** A live DASH stream of two-second segments, protected with Widevine. */
    private String manifest(Request r) {
        Channel c = channel(Integer.parseInt(r.path(1)));
        manifestsLoaded.add(c.id);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                + " availabilityStartTime=\"1970-01-01T00:00:00Z\" minimumUpdatePeriod=\"PT30S\" timeShiftBufferDepth=\"PT2M\""
                + " maxSegmentDuration=\"PT2S\" minBufferTime=\"PT4S\">\n"
                + " <Period id=\"0\" start=\"PT0S\">\n"
                + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n"
                + "   <ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\"/>\n"
                + "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>\n"
                + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" startNumber=\"0\""
                + " initialization=\"init.mp4\" media=\"$Number$.m4s\"/>\n"
                + "   <Representation id=\"" + c.mediaType + "\" codecs=\"avc1.64001f\" bandwidth=\"2000000\""
                + " width=\"" + ("hd".equals(c.mediaType) ? "1280\" height=\"720" : "640\" height=\"360") + "\"/>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n";
    }

    private String newNonce() {
        String nonce = UUID.randomUUID().toString();
        nonces.add(nonce);
        return nonce;
    }

    /** A nonce given out and not used before, and the token made for the package asking. */
    private boolean verify(JsonObject request) {
        JsonObject token = JsonParser.parseString(new String(Base64.getUrlDecoder()
                .decode(request.get("token").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
        return nonces.remove(token.get("nonce").getAsString())
                && token.get("apkPackageName").getAsString().equals(request.get("package").getAsString());
    }

    private Channel channel(int id) {
        return catalogue.data.channels.stream().filter(c -> c.id == id).findFirst()
                .orElseThrow(() -> new HttpError(404, obj("error", "no_such_channel")));
    }
}
