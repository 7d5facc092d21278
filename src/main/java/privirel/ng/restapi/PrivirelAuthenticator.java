/*
 * Obtains and keeps the bearer token used by the REST client, and exposes the login flows behind
 * it. Two Retrofit services are built over a copy of the given OkHttp client with caching off: one
 * for token, code and credentials calls, and one for the identity-service login and mobile calls.
 * authorize() supplies the header value. When the stored Authentication is missing or expiring, it
 * blocks on authenticate(false), which tries the refresh token, then the stored username and
 * password through an access code, and otherwise fails with ReauthRequiredException. Each
 * successful token result passes through authenticationCall, which stores it here and in the
 * CredentialManager and clears requireLogin.
 */
package privirel.ng.restapi;

import com.welvofen.privirel.ui.NetworkObserver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import lombok.SneakyThrows;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.AccessCodeRequest;
import privirel.ng.data.authentication.CredentialsRequest;
import privirel.ng.data.authentication.ElisaId;
import privirel.ng.data.authentication.ElisaIdLoginRequest;
import privirel.ng.data.authentication.MobileIdAuthentication;
import privirel.ng.data.authentication.MobileIdToken;
import privirel.ng.data.authentication.MobileIdTokenRequest;
import privirel.ng.data.authentication.PrivirelCredentials;
import privirel.ng.data.rapi.Authentication;

/**
 * Takes care of user authentication, token refresh, and reauthentication.
 */
public class PrivirelAuthenticator {
    private static final String TAG = "PrivirelAuthenticator";

    /**
     * Must be non-null, because its password decides whether prepareAuth can fall back to a code
     * login.
     */
    private final Credentials credentials;
    /**
     * The current token set, shared by every call. It is null until a login succeeds, and is reset
     * to null when a code login fails with a login-required error.
     */
    private Authentication authentication;
    private final String clientId;
    private final String clientSecret;
    /**
     * Volatile so that a thread waiting in getAccessToken sees the flag set or cleared by another
     * thread.
     */
    private volatile boolean requireLogin = false;
    /**
     * True only when the last automatic attempt went through the access-code path; the refresh
     * path and explicit login reset it.
     */
    private boolean credentialAuthenticationAttempted;

    private final AuthAPI auth;
    private final ElisaIdAPI elisaId;

    private final CredentialManager credentialManager;
    private final PrivirelEnvironment environment;

    public PrivirelAuthenticator(PrivirelEnvironment environment, Credentials credentials,
                               String clientId, String clientSecret, Authentication authentication,
                               OkHttpClient okHttpClient, CredentialManager credentialManager) {

        this.credentialManager = credentialManager;

        this.environment = environment;
        Objects.requireNonNull(credentials);
        this.credentials = credentials;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authentication = authentication;

        // Dates are parsed with a numeric zone offset such as +0200, and Authentication uses its
        // own deserializer.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .registerTypeAdapter(Authentication.class, new Authentication.AuthenticationDeserializer()).create();
        // Caching is disabled on a derived client so token replies are never stored. The shared
        // client is left as it is, and the Rx calls subscribe on the io scheduler.
        Retrofit.Builder builder = new Retrofit.Builder().client(okHttpClient.newBuilder().cache(null ).build())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(gson));
        // The same builder is reused with a second base URL; each build() takes the URL set at
        // that moment, so the two services keep separate hosts.
        auth = builder.baseUrl(environment.getAuthUrl()).build().create(AuthAPI.class);
        elisaId = builder.baseUrl(environment.getElisaIdAuthUrl()).build().create(ElisaIdAPI.class);
    }

    /**
     * Stores the received authentication once the call succeeds.
     */
    private Single<Authentication> authenticationCall(Single<Authentication> call) {
        return call.doOnSuccess(auth -> {
            // A reply without a creation time is stamped with the current time before it is
            // stored.
            if (auth.getCreated() == null ) {
                auth.setCreated(new Date());
            }
            authentication = auth;
            credentialManager.setAuthentication(auth);
            // Clearing the flag lets getAccessToken try automatic login again after any later
            // success.
            requireLogin = false;
        });
    }

    @SneakyThrows
    private String getAccessToken() { // TODO: this typically needs to be executed on another thread, because main thread doesn't allow network operations
        // Double-checked under a lock on the auth service: only the first waiting thread runs the
        // blocking login. Threads that get the lock later see either the new token or
        // requireLogin.
        if(!isAuthenticated()) {
            synchronized (auth) {
                if (!requireLogin) {
                    if (!isAuthenticated()) {
                        // A failed login throws out of blockingGet here, so the check below runs
                        // only after success or when another thread set the flag.
                        authenticate(false).blockingGet();
                    }
                }
            }
            // With login required, no token is fetched and the request stops with
            // IOException("Canceled"); @SneakyThrows lets this checked exception pass without a
            // throws clause.
            if (requireLogin)
                 throw new IOException("Canceled");

        }
        return authentication.getAccessToken();
    }

    private Single<Authentication> prepareAuth(boolean forceAuthWithCredentials) {
        // The order of preference is the refresh token, then the stored password, then a request
        // for user login.
        if (authentication != null && authentication.getRefreshToken() != null) {
            Utility.Log.d(TAG, "authenticate: refresh token exists");
            credentialAuthenticationAttempted = false;
            // Refresh-grant errors that RetrofitUtil classifies as needing login become
            // ReauthRequiredException, while the token and requireLogin are left as they are.
            return auth.getAccessToken(clientId, clientSecret, authentication.getRefreshToken(), "refresh_token")
                    .retryWhen(NetworkObserver.getInstance()::retry)
                    .onErrorResumeNext((error) -> {
                        String errorMessage = RetrofitUtil.getErrorMessage(error);
                        if (RetrofitUtil.errorRequiresLogin(error, errorMessage)) {
                            return Single.error(new ReauthRequiredException(error, errorMessage));
                        }
                        return Single.error(error);
                    });
        } else if (credentials.getPassword() != null) {
            Utility.Log.d(TAG, "authenticate: refresh token doesn't exist");
            return prepareAuthWithCode(forceAuthWithCredentials);
        } else {
            Utility.Log.d(TAG, "authenticate: can't authenticate automatically with Elisa ID, user login required");
            return Single.error(new ReauthRequiredException());
        }
    }

    private Single<Authentication> prepareAuthWithCode(boolean forceLogin) {
        credentialAuthenticationAttempted = true;
        // Runs in two steps: an access code for the vod and payment scopes, then an
        // authorization_code grant that combines that code with the stored username and password.
        // Only the first step is retried through NetworkObserver.
        return auth.getAccessCode(new AccessCodeRequest(clientId, clientSecret, Arrays.asList("vod", "payment")))
                .retryWhen(NetworkObserver.getInstance()::retry)
                .flatMap(accessTokenResponse -> auth.getAccessToken(clientId, clientSecret, credentials.getUsername(),
                        credentials.getPassword(), accessTokenResponse.getCode(), "authorization_code"))
                .onErrorResumeNext((error) -> {
                    String errorMessage = RetrofitUtil.getErrorMessage(error);
                    if (RetrofitUtil.errorRequiresLogin(error, errorMessage)) {
                        // Dropping the token and setting requireLogin makes getAccessToken stop
                        // logging in automatically until a later login succeeds.
                        authentication = null;
                        requireLogin = true;
                    }
                    // The flag is read after the branch, so any error here also becomes
                    // ReauthRequiredException if the flag was already set earlier.
                    return Single.error(requireLogin ? new ReauthRequiredException(error, errorMessage) : error);
                });
    }

    /**
     * Explicit login with a credentials id and an identity token (token grant); on success it
     * clears requireLogin.
     */
    public Single<Authentication> authenticate(String username, String password) {
        credentialAuthenticationAttempted = false;
        // Unlike the automatic paths, this uses the "token" grant with the given values, not the
        // stored credentials.
        return auth.getAccessToken(clientId, clientSecret, username, password, "token")
                .retryWhen(NetworkObserver.getInstance()::retry)
                .compose(this::authenticationCall)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<Authentication> authenticate(boolean forceAuthWithCredentials) {
        // Does not block; the result is delivered on the Android main thread.
        return prepareAuth(forceAuthWithCredentials)
                .compose(this::authenticationCall)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<MobileIdToken> authenticateWithMobileId(String pin, String phoneNumber) {
        return elisaId.startMobileAuthentication(environment.getElisaIdClientId(), new MobileIdTokenRequest(pin, phoneNumber))
                .observeOn(AndroidSchedulers.mainThread());
    }

    String authorize() {
        // For a token "abc" this yields "Bearer abc". It may block on the network when the token
        // needs renewing.
        return "Bearer "+getAccessToken();
    }

    public Completable cancelMobileIdLogin(String pin) {
        return elisaId.cancelMobileIdLogin(pin, environment.getElisaIdClientId())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void forceRefresh() {
        // Does nothing when no token is stored.
        if (authentication != null)
            authentication.expire();
    }

    public Single<ElisaId> getElisaId() {
        // Network errors are retried through NetworkObserver, unlike the mobile-login calls, which
        // have no retry.
        return elisaId.login(environment.getElisaIdClientId(), new ElisaIdLoginRequest(credentials))
                .retryWhen(NetworkObserver.getInstance()::retry)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<PrivirelCredentials> getPrivirelCredentials(String elisaId) {
        return auth.getCredentials(new CredentialsRequest(clientId, clientSecret, elisaId))
                .retryWhen(NetworkObserver.getInstance()::retry)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Completable invalidateAccessToken() {
        // Reads the currently stored access token, so a token must be held when this is called.
        return auth.invalidateAccessToken(clientId, authentication.getAccessToken())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public boolean isAuthenticated() {
        // False both with no token and with an expiring one; getAccessToken uses this to decide
        // whether to log in.
        return authentication != null && !authentication.isExpiring();
    }

    public boolean isCredentialAuthenticationAttempted() {
        return credentialAuthenticationAttempted;
    }

    public Single<MobileIdAuthentication> pollMobileIdToken(String pin) {
        // Performs a single status check for the mobile login identified by pin, with no retry
        // applied.
        return elisaId.getMobileIdAuthentication(pin, environment.getElisaIdClientId())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
