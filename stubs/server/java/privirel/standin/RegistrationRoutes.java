package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import privirel.standin.Catalogue.User;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;
import static privirel.standin.StandInServer.string;

/**
 * Sign-up and account linking: registration with consents, strong identification through a bank
 * (the bank's page is a plain stand-in that sends the user straight back to the app's
 * identification-return link with a code), smart-TV code activation, and the Viaplay and Max
 * partner accounts. Its data (consent templates, banks, codes shown on TVs, partner accounts) is
 * in stubs/server/standin-registration.json; a registered user joins the catalogue's users.
 */
final class RegistrationRoutes {
    /** The suffix by which the app's login names this server (LoginManager); a registered name keeps it off. */
    private static final String SERVER_SUFFIX = "@STANDIN";

    static final class Data {
        Map<String, List<JsonObject>> consentTemplates;
        List<Map<String, String>> banks;
        List<String> smartTvCodes;
        Map<String, Map<String, String>> partnerAccounts;
    }

    /** A started identification: whose it is, where the bank sends the user back, and the code it gave. */
    static final class Identification {
        final User user;
        final String redirectUrl;
        String code;

        Identification(User user, String redirectUrl) {
            this.user = user;
            this.redirectUrl = redirectUrl;
        }
    }

    private final Catalogue catalogue;
    private final Data data;
    private final Map<User, JsonObject> profiles = new HashMap<>();
    private final Map<User, JsonObject> pendingAddresses = new HashMap<>();
    private final Map<String, Identification> identifications = new HashMap<>();
    private final Map<User, String> partnerTokens = new HashMap<>();

    private RegistrationRoutes(Catalogue catalogue, Path file) throws IOException {
        this.catalogue = catalogue;
        data = new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Data.class);
    }

    static void register(StandInServer server, Catalogue catalogue, Path dataFile) throws IOException {
        RegistrationRoutes r = new RegistrationRoutes(catalogue, dataFile.resolveSibling("standin-registration.json"));
        int none = StandInServer.NONE, optional = StandInServer.OPTIONAL, required = StandInServer.REQUIRED;
        // UserAccountAPI: MediaMorphApi
        server.route("POST", "/account/register", none, q -> r.registerUser(q.json));
        server.route("GET", "/account/consents/templates", optional,
                q -> r.data.consentTemplates.getOrDefault(q.query.get("consentType"), List.of()));
        server.route("POST", "/account/consents", required, q -> r.postConsents(q));
        server.route("GET", "/account/V2/user/info", required, q -> r.userInfo(q.user));
        server.route("GET", "/account/strong-identification/providers", required, q -> r.providers(q));
        server.route("PUT", "/account/strong-identification/session", required, q -> r.addUserData(q));
        server.route("GET", "/account/strong-identification/bank/([^/]+)", none, q -> r.bankPage(q.query.get("state")));
        server.route("GET", "/account/strong-identification/update-identification", required, q -> r.updateIdentification(q));
        server.route("POST", "/account/v1/deviceauth/verify", required, q -> r.verifyTvCode(q));
        // RestAPI: PartnerAPI, and the partners' own pages that the app opens in its browser
        server.route("GET", "/partner/viaplay/account", required, q -> r.viaplayAccount(q.user));
        server.route("GET", "/partner/wbd/account", required, q -> obj("STATUS", r.partnerStatus(q.user, "wbd")));
        server.route("POST", "/partner/wbd/register", required, q -> r.maxActivationLink(q));
        server.route("GET", "/partner/(viaplay|wbd)/activate", none, q -> r.activatePartner(q.path(1), q.query.get("token")));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static HttpError refused(int status, String field, String value) {
        return new HttpError(status, obj(field, value));
    }

    /** register: a new user of the catalogue, with a free user name; a taken one gets a free one suggested. */
    private Object registerUser(JsonObject body) {
        String username = String.valueOf(string(body, "username")).trim();
        if (username.endsWith(SERVER_SUFFIX)) username = username.substring(0, username.length() - SERVER_SUFFIX.length());
        String password = string(body, "password"), email = string(body, "email");
        if (username.isEmpty() || password == null || password.length() < 6 || email == null || !email.contains("@")
                || string(body, "firstName") == null || string(body, "lastName") == null) {
            throw refused(400, "type", "INVALID_DATA");
        }
        if (catalogue.user(username) != null) {
            int n = 2;
            while (catalogue.user(username + n) != null) n++;
            throw new HttpError(409, obj("type", "USERNAME_UNAVAILABLE", "suggestedUsername", username + n));
        }
        User u = new User();
        u.username = username;
        u.password = password;
        u.id = catalogue.data.users.stream().mapToLong(x -> x.id).max().orElse(5000) + 1;
        u.paymentMethods = new JsonArray();
        u.services = new JsonArray();
        u.devices = new JsonArray();
        u.folders = new JsonArray();
        catalogue.data.users.add(u);
        body.remove("password");
        profiles.put(u, body);
        return null;
    }

    /** consents: every mandatory template of the type has to be agreed to; the grants are kept. */
    private Object postConsents(Request q) {
        Map<String, JsonObject> grants = new HashMap<>();
        JsonArray given = q.json.getAsJsonArray("templateGrants");
        if (given != null) given.forEach(g -> grants.put(string(g.getAsJsonObject(), "templateUid"), g.getAsJsonObject()));
        for (JsonObject t : data.consentTemplates.getOrDefault(q.query.get("consentType"), List.of())) {
            JsonObject g = grants.get(string(t, "uid"));
            if ("mandatoryBundle".equals(string(t, "type")) && (g == null || !g.has("permissions")
                    || !g.toString().contains("ALLOWED_CONTRACT"))) {
                throw refused(400, "error", "mandatory_consent_missing");
            }
        }
        profiles.computeIfAbsent(q.user, u -> new JsonObject()).add("consents", q.json);
        return null;
    }

    /** V2/user/info: what the user gave at registration and identification. */
    private Object userInfo(User u) {
        JsonObject p = profiles.getOrDefault(u, new JsonObject());
        JsonObject a = p.getAsJsonObject("address");
        return obj("firstname", string(p, "firstName"), "lastname", string(p, "lastName"), "email", string(p, "email"),
                "customerId", u.id, "address", a == null ? null : obj("valid", u.stronglyAuthenticated,
                        "street", string(a, "street"), "city", string(a, "city"), "zip", string(a, "zip")));
    }

    /** strong-identification/providers: a bank page link for each bank, for a new identification of the user. */
    private Object providers(Request q) {
        String state = token();
        identifications.put(state, new Identification(q.user, q.query.get("redirect_url")));
        JsonArray links = new JsonArray();
        for (Map<String, String> bank : data.banks) {
            JsonObject link = new JsonObject();
            link.addProperty("logoUrl", catalogue.url("assets/images/bank-" + bank.get("id") + "?w=200&h=80"));
            link.addProperty("url", catalogue.url("account/strong-identification/bank/" + bank.get("id") + "?state=" + state));
            links.add(link);
        }
        return obj("idpLinks", links, "expiresIn", 600);
    }

    /** strong-identification/session: the address to confirm, which a bank identification then completes. */
    private Object addUserData(Request q) {
        JsonObject info = q.json.getAsJsonObject("userInfo");
        JsonObject address = info == null ? null : info.getAsJsonObject("address");
        if (address == null || string(address, "street") == null || string(address, "city") == null
                || !String.valueOf(string(address, "zip")).matches("[0-9]{5}")) {
            throw refused(400, "error", "invalid_address");
        }
        pendingAddresses.put(q.user, address);
        return null;
    }

    /** The bank's page: the stand-in takes the identification as done and sends the user back with a code. */
    private Object bankPage(String state) {
        Identification id = identifications.get(state);
        if (id == null) throw new HttpError(400, "Unknown or expired identification.");
        id.code = token();
        return URI.create(id.redirectUrl + "?code=" + id.code + "&state=" + state);
    }

    /** strong-identification/update-identification: the outcome the bank sent back; OK makes the user strongly authenticated. */
    private Object updateIdentification(Request q) {
        Identification id = identifications.get(q.query.get("state"));
        if (id == null || id.user != q.user) return obj("status", "FAIL", "errorDescription", "unknown identification");
        if (q.query.get("error") != null) {
            identifications.remove(q.query.get("state"));
            return obj("status", "CANCELLED", "errorDescription", q.query.get("error_description"));
        }
        JsonObject address = pendingAddresses.get(q.user);
        if (id.code == null || !id.code.equals(q.query.get("code")) || address == null) {
            return obj("status", "FAIL", "errorDescription", "identification not completed");
        }
        identifications.remove(q.query.get("state"));
        q.user.stronglyAuthenticated = true;
        profiles.computeIfAbsent(q.user, u -> new JsonObject()).add("address", address);
        return obj("status", "OK");
    }

    /** v1/deviceauth/verify: a code that a TV waiting for login shows is accepted once, for the signed-in user. */
    private Object verifyTvCode(Request q) {
        String code = String.valueOf(string(q.json, "code"));
        if (!data.smartTvCodes.remove(code)) throw refused(400, "error", "invalid_code");
        return null;
    }

    private String partnerStatus(User u, String partner) {
        return data.partnerAccounts.getOrDefault(u.username, Map.of()).getOrDefault(partner, "NO_PACKAGES");
    }

    /** viaplay/account: a Viaplay package that is not yet activated offers the partner's activation page. */
    private Object viaplayAccount(User u) {
        String status = partnerStatus(u, "viaplay");
        String signUp = "NOT_ACTIVATED".equals(status) ? catalogue.url("partner/viaplay/activate?token=" + link(u)) : null;
        return obj("STATUS", status, "active", "OK".equals(status), "signUpUrl", signUp,
                "email", string(profiles.getOrDefault(u, new JsonObject()), "email"));
    }

    /** wbd/register: the Max activation page of the user, as a redirect the app reads the link from. */
    private Object maxActivationLink(Request q) {
        if (q.form.get("token") == null || q.form.get("token").isEmpty()) throw refused(400, "error", "invalid_token");
        if (!"NOT_ACTIVATED".equals(partnerStatus(q.user, "wbd"))) throw refused(409, "error", "nothing_to_activate");
        return URI.create(catalogue.url("partner/wbd/activate?token=" + link(q.user)));
    }

    private String link(User u) {
        return partnerTokens.computeIfAbsent(u, x -> token());
    }

    /** The partner's activation page: the account of the link's user becomes active. */
    private Object activatePartner(String partner, String token) {
        User u = partnerTokens.entrySet().stream().filter(e -> e.getValue().equals(token))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (u == null || !"NOT_ACTIVATED".equals(partnerStatus(u, partner))) {
            throw new HttpError(400, "This activation link is not valid.");
        }
        data.partnerAccounts.get(u.username).put(partner, "OK");
        return "Your " + ("wbd".equals(partner) ? "Max" : "Viaplay") + " account is now active. You can return to the app.";
    }
}
