package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import privirel.standin.Catalogue.User;

/**
 * Stand-in for the service's backend: the REST APIs of privirel/ng/restapi (RestAPI's backend,
 * PrivirelAuthenticator's auth and identity services) and privirel/ng/mediamorph (EPG, views and
 * news, watchables, account), which can't be reached from here. One HTTP server on 127.0.0.1
 * answers them all, each API under its own path as PrivirelEnvironment.STANDIN names it. It loads
 * its catalogue (users, identities, channels, programmes, views, bulletins) from
 * stubs/server/standin-data.json and keeps all state in memory. Sign-in checks the user name and
 * password against the data file and hands out tokens that the other endpoints require.
 * <p>
 * Run standalone: java privirel.standin.StandInServer [port] [data file]
 */
public final class StandInServer {
    public static final Path DEFAULT_DATA = Paths.get("stubs/server/standin-data.json");

    static final int NONE = 0, OPTIONAL = 1, REQUIRED = 2;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        Object handle(Request r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final int access;
        final Handler handler;

        Route(String method, String path, int access, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.access = access;
            this.handler = handler;
        }
    }

    static final class Request {
        final Matcher path;
        final Map<String, String> query;
        final Map<String, String> form;
        final JsonObject json;
        com.sun.net.httpserver.Headers headers;
        User user;

        Request(Matcher path, Map<String, String> query, Map<String, String> form, JsonObject json) {
            this.path = path;
            this.query = query;
            this.form = form;
            this.json = json;
        }

        String path(int group) {
            return path.group(group);
        }
    }

    /** An answer other than 200: a JSON object, or a plain text body such as "UNAUTHORIZED". */
    static final class HttpError extends RuntimeException {
        final int status;
        final Object body;
        final Map<String, String> headers;

        HttpError(int status, Object body) {
            this(status, body, Map.of());
        }

        HttpError(int status, Object body, Map<String, String> headers) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    private final int port;
    private final Catalogue catalogue;
    private final Sessions sessions;
    /** The shop and billing routes, for tests that set payments paid. */
    public final PurchaseRoutes purchases;
    /** The guide and live TV routes, for tests that check what a player loaded. */
    public final GuideRoutes guide;
    /** The recording routes, for tests that check what a player asked to play. */
    public final RecordingRoutes recordings;
    /** The catch-up routes, for tests that check what a player loaded. */
    public final PlayRoutes play;
    /** The NPS answers the app sent, for tests. */
    public final FeedbackRoutes feedback;
    /** Downloads, offline licences and audiobooks, for tests that check what the app reported. */
    public final DownloadRoutes downloads;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer(int port) throws IOException {
        this(port, DEFAULT_DATA);
    }

    public StandInServer(int port, Path dataFile) throws IOException {
        this.port = port;
        catalogue = new Catalogue(dataFile);
        sessions = new Sessions(catalogue);

        // PrivirelAuthenticator: AuthAPI and ElisaIdAPI
        route("POST", "/login/auth/authorize/access-code", NONE, r -> sessions.accessCode(r.json));
        route("POST", "/login/auth/authorize/access-token", NONE, r -> sessions.accessToken(r.form));
        route("POST", "/login/auth/credentials", NONE, r -> sessions.credentials(r.json));
        route("POST", "/login/auth/logout/single", NONE, r -> sessions.logout(r.form));
        route("POST", "/identity/sso/login", NONE, r -> sessions.identityLogin(r.query.get("client_id"), r.json));
        route("POST", "/identity/mobileAuthentication/start", NONE,
                r -> sessions.mobileStart(r.query.get("client_id"), r.json));
        route("GET", "/identity/mobileAuthentication/poll/([^/]+)", NONE,
                r -> sessions.mobilePoll(r.query.get("client_id"), r.path(1)));
        route("POST", "/identity/mobileAuthentication/cancel/([^/]+)", NONE,
                r -> sessions.mobileCancel(r.query.get("client_id"), r.path(1)));

        // RestAPI: PrivirelAPI
        route("GET", "/backend/rest/myaccount/([^/]+)", REQUIRED, r -> catalogue.account(r.user, r.path(1)));
        route("GET", "/backend/rest/npvr/folders", REQUIRED, r -> catalogue.folders(recordingUser(r)));
        route("GET", "/backend/rest/npvr/recordings/wildcard", REQUIRED, r -> recordingUser(r).wildcardRules);
        route("GET", "/backend/rest/npvr/recordings(/ongoing|/scheduled)?", REQUIRED,
                r -> obj("recordings", catalogue.recordings(recordingUser(r), r.path(1), r.query)));

        // EpgApiImpl: EpgApi
        route("GET", "/epg-api/epg/channels", OPTIONAL, r -> obj("channels", catalogue.channels(r.user, false, null)));
        route("GET", "/epg-api/epg/channels/live", OPTIONAL, r -> obj("channels", catalogue.channels(r.user, true, null)));
        route("GET", "/epg-api/epg/channels/([0-9,]+)", OPTIONAL, r -> obj("channels", catalogue.channels(r.user, false,
                Arrays.stream(r.path(1).split(",")).map(Integer::valueOf).collect(Collectors.toSet()))));
        route("GET", "/epg-api/epg/schedule", OPTIONAL, r -> obj("schedule",
                catalogue.schedule(r.query.get("channelId"), r.query.get("includeField"), r.query.get("timeRange"))));

        // ViewAPI, WatchableAPI and UserAccountAPI: MediaMorphApi ("/news" is an absolute path there)
        route("GET", "/view/V5/views/([^/]+)/([^/]+)", OPTIONAL, r -> found(catalogue.view(r.path(1), r.path(2))));
        route("GET", "/news/([^/]+)", OPTIONAL, r -> catalogue.bulletins());
        route("GET", "/watchable/V5/programs/popular/([^/]+)", OPTIONAL,
                r -> catalogue.popular(r.path(1), Integer.parseInt(r.query.getOrDefault("size", "20"))));
        route("GET", "/account/offline/device/verify/([^/]+)", REQUIRED,
                r -> obj("status", r.user.offlineDevices.contains(r.path(1))));

        // Logos, covers and other pictures the answers link to
        route("GET", "/assets/images/([^/]+)", NONE, r -> png(r.path(1),
                Integer.parseInt(r.query.getOrDefault("w", "320")), Integer.parseInt(r.query.getOrDefault("h", "180"))));

        RegistrationRoutes.register(this, catalogue, dataFile);
        purchases = new PurchaseRoutes(this, catalogue, dataFile.resolveSibling("standin-purchase.json"));
        guide = new GuideRoutes(this, catalogue);
        VodRoutes vod = VodRoutes.register(this, catalogue, dataFile.resolveSibling("standin-vod.json"));
        SearchRoutes.register(this, catalogue, dataFile);
        recordings = new RecordingRoutes(this, catalogue, dataFile.resolveSibling("standin-recordings.json"));
        feedback = new FeedbackRoutes(this);
        play = new PlayRoutes(this, catalogue, dataFile.resolveSibling("standin-play.json"));
        KatsomoRoutes.register(this, catalogue, dataFile.resolveSibling("standin-katsomo.json"));
        downloads = new DownloadRoutes(this, catalogue, vod, dataFile);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8380,
                args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA);
        server.start();
        System.out.println("Stand-in server at " + server.getBaseUrl());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        catalogue.base = getBaseUrl();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Where the server answers, ending in "/": the value for the privirel.standin.url property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** For tests: lets every access token run out, so the app's next call has to refresh it. */
    public synchronized void expireAccessTokens() {
        sessions.expireAccessTokens();
    }

    /** For tests: ends every session, so the app's next call is refused and so is its refresh. */
    public synchronized void revokeSessions() {
        sessions.revokeAll();
    }

    void route(String method, String path, int access, Handler handler) {
        routes.add(new Route(method, path, access, handler));
    }

    private User recordingUser(Request r) {
        if (!r.user.networkRecordings) throw new HttpError(403, obj("error", "no_network_recordings"));
        return r.user;
    }

    private static Object found(Object o) {
        if (o == null) throw new HttpError(404, obj("error", "not_found"));
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (route.method.equals(method) && m.matches()) {
                    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    String text = new String(body, StandardCharsets.UTF_8);
                    Request r = new Request(m, parse(ex.getRequestURI().getRawQuery()),
                            type.startsWith("application/x-www-form-urlencoded") ? parse(text) : new HashMap<>(),
                            text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject());
                    r.headers = ex.getRequestHeaders();
                    Object answer;
                    synchronized (this) {
                        if (route.access != NONE) {
                            r.user = sessions.user(ex.getRequestHeaders().getFirst("Authorization"), route.access == REQUIRED);
                        }
                        answer = route.handler.handle(r);
                    }
                    send(ex, answer == null ? 204 : 200, answer);
                    return;
                }
            }
            System.err.println("stand-in: no endpoint for " + method + " " + path);
            send(ex, 404, obj("error", "not_found"));
        } catch (HttpError e) {
            e.headers.forEach(ex.getResponseHeaders()::set);
            send(ex, e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, obj("error", "server_error"));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, Object answer) throws IOException {
        byte[] bytes;
        if (answer == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        } else if (answer instanceof java.net.URI) {
            ex.getResponseHeaders().set("Location", answer.toString());
            ex.sendResponseHeaders(302, -1);
            return;
        } else if (answer instanceof byte[]) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            bytes = (byte[]) answer;
        } else if (answer instanceof String) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            bytes = ((String) answer).getBytes(StandardCharsets.UTF_8);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.merge(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
            }
        }
        return values;
    }

    /** A plain picture in a colour of its own for each name. */
    private static byte[] png(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, Math.min(width, 1920)), Math.max(1, Math.min(height, 1080)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.7f);
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(color.darker());
        g.fillRect(0, image.getHeight() * 2 / 3, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The time now from the real clock. Instant.now() reads it also inside Robolectric, which
     * turns System.currentTimeMillis() calls into its own clock.
     */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A JSON object from name and value pairs; null values are left out. */
    static Map<String, Object> obj(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return m;
    }
}
