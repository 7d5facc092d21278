package privirel.standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import privirel.standin.Catalogue.Identity;
import privirel.standin.Catalogue.User;

import static privirel.standin.StandInServer.obj;

/**
 * Sign-in as a plain stand-in: access codes, access and refresh tokens for the users of the data
 * file, identity tokens from the identity service's email or mobile ID login, and logout.
 */
final class Sessions {
    static final class Session {
        final User user;
        final String refreshToken = newToken();
        boolean ended;

        Session(User user) {
            this.user = user;
        }
    }

    /** An access token of a session; a refresh adds one and leaves the earlier ones to run out. */
    static final class Grant {
        final Session session;
        long expires;

        Grant(Session session, long expires) {
            this.session = session;
            this.expires = expires;
        }
    }

    private final Catalogue catalogue;
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, Long> accessCodes = new HashMap<>();
    private final Map<String, Identity> identityTokens = new HashMap<>();
    private final Map<String, Identity> pendingMobileLogins = new HashMap<>();

    Sessions(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static StandInServer.HttpError denied() {
        return new StandInServer.HttpError(401, obj("error", "access_denied"));
    }

    /**
     * The user of the bearer token, or null without one where the endpoint allows that. A missing,
     * unknown or expired token gets 401 with the plain body "UNAUTHORIZED", on which the app's
     * AuthorizationInterceptor refreshes the token and tries once more.
     */
    User user(String authorization, boolean required) {
        if (authorization == null && !required) return null;
        Grant g = authorization != null && authorization.startsWith("Bearer ")
                ? accessTokens.get(authorization.substring(7)) : null;
        if (g == null || g.session.ended || g.expires <= StandInServer.now()) {
            throw new StandInServer.HttpError(401, "UNAUTHORIZED");
        }
        return g.session.user;
    }

    private void checkClient(String id, String secret) {
        Catalogue.Clients c = catalogue.data.clients;
        if (!c.authId.equals(id) || (secret != null && !c.authSecret.equals(secret))) {
            throw new StandInServer.HttpError(401, obj("error", "invalid_client"));
        }
    }

    private void checkIdentityClient(String id) {
        if (!catalogue.data.clients.identityId.equals(id)) {
            throw new StandInServer.HttpError(401, obj("error", "invalid_client"));
        }
    }

    /** auth/authorize/access-code */
    Map<String, Object> accessCode(JsonObject request) {
        checkClient(StandInServer.string(request, "client_id"), StandInServer.string(request, "client_secret"));
        String code = newToken();
        accessCodes.put(code, StandInServer.now() + 60000L);
        return obj("code", code);
    }

    /** auth/authorize/access-token, for the authorization_code, token and refresh_token grants. */
    Map<String, Object> accessToken(Map<String, String> form) {
        checkClient(form.get("client_id"), form.getOrDefault("client_secret", ""));
        String grant = String.valueOf(form.get("grant_type"));
        if ("authorization_code".equals(grant)) {
            Long expires = accessCodes.remove(form.get("code"));
            User u = catalogue.user(form.get("username"));
            if (expires == null || expires < StandInServer.now() || u == null || !u.password.equals(form.get("password"))) {
                throw denied();
            }
            return issue(new Session(u));
        } else if ("token".equals(grant)) {
            Identity identity = identityTokens.get(form.get("access_token"));
            User u = catalogue.userById(form.get("entertainment_credentials_id"));
            if (identity == null || u == null || !identity.accounts.contains(u.username)) throw denied();
            return issue(new Session(u));
        } else if ("refresh_token".equals(grant)) {
            Session s = refreshTokens.get(form.get("refresh_token"));
            if (s == null) throw denied();
            return issue(s);
        }
        throw new StandInServer.HttpError(400, obj("error", "unsupported_grant_type"));
    }

    private Map<String, Object> issue(Session s) {
        long now = StandInServer.now();
        accessTokens.values().removeIf(g -> g.session.ended || g.expires <= now);
        String token = newToken();
        accessTokens.put(token, new Grant(s, now + catalogue.data.tokenLifetimeSeconds * 1000L));
        refreshTokens.put(s.refreshToken, s);
        return obj("access_token", token, "token_type", "bearer",
                "expires_in", catalogue.data.tokenLifetimeSeconds, "refresh_token", s.refreshToken);
    }

    /** auth/logout/single: ends the session of the access token. */
    Object logout(Map<String, String> form) {
        checkClient(form.get("client_id"), null);
        Grant g = accessTokens.remove(form.get("access_token"));
        if (g != null) {
            g.session.ended = true;
            refreshTokens.remove(g.session.refreshToken);
        }
        return null;
    }

    /** auth/credentials: the accounts the identity token may sign in to. */
    Map<String, Object> credentials(JsonObject request) {
        checkClient(StandInServer.string(request, "client_id"), StandInServer.string(request, "client_secret"));
        Identity identity = identityTokens.get(StandInServer.string(request, "elisaId"));
        if (identity == null) throw denied();
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (String name : identity.accounts) {
            accounts.add(obj("id", String.valueOf(catalogue.user(name).id), "username", name));
        }
        return obj("credentials", accounts);
    }

    /** sso/login: email and password of an identity. */
    Map<String, Object> identityLogin(String clientId, JsonObject request) {
        checkIdentityClient(clientId);
        Identity identity = catalogue.identityByEmail(String.valueOf(StandInServer.string(request, "accountId")));
        if (identity == null || !identity.password.equals(StandInServer.string(request, "password"))) {
            return obj("success", false);
        }
        String token = newToken();
        identityTokens.put(token, identity);
        return obj("success", true, "token", token);
    }

    /** mobileAuthentication/start: a mobile ID login to the phone of the number. */
    Map<String, Object> mobileStart(String clientId, JsonObject request) {
        checkIdentityClient(clientId);
        String msisdn = String.valueOf(StandInServer.string(request, "msisdn")).replaceAll("[ -]", "");
        if (msisdn.startsWith("0")) msisdn = "+358" + msisdn.substring(1);
        if (!msisdn.matches("\\+?[0-9]{8,15}")) return obj("success", false, "issue", "MSISDN_INVALID");
        Identity identity = catalogue.identityByMsisdn(msisdn.startsWith("+") ? msisdn : "+" + msisdn);
        if (identity == null) return obj("success", false, "issue", "NO_CERTIFICATE");
        String token = newToken();
        pendingMobileLogins.put(token, identity);
        return obj("success", true, "data", obj("token", token, "eventId", token.substring(0, 4).toUpperCase()));
    }

    /**
     * mobileAuthentication/poll/{token}: the stand-in takes the confirmation on the phone as given,
     * so the first poll of a started login answers with the identity token.
     */
    Map<String, Object> mobilePoll(String clientId, String token) {
        checkIdentityClient(clientId);
        Identity identity = pendingMobileLogins.remove(token);
        if (identity == null) return obj("success", false);
        String identityToken = newToken();
        identityTokens.put(identityToken, identity);
        return obj("success", true, "token", identityToken);
    }

    /** mobileAuthentication/cancel/{token} */
    Object mobileCancel(String clientId, String token) {
        checkIdentityClient(clientId);
        pendingMobileLogins.remove(token);
        return null;
    }

    void expireAccessTokens() {
        for (Grant g : accessTokens.values()) g.expires = 0;
    }

    void revokeAll() {
        accessTokens.clear();
        refreshTokens.clear();
    }
}
