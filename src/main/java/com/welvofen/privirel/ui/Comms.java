package com.welvofen.privirel.ui;

import okhttp3.OkHttpClient;

import privirel.model.CredentialManager;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.Credentials;
import privirel.ng.data.kirja.AudioBookAPI;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.katsomo.KatsomoAPI;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.ViewAPI;
import privirel.ng.mediamorph.WatchableAPI;
import privirel.ng.restapi.EpgApiImpl;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;
import privirel.ng.restapi.RestAPI;

/**
 * The API clients of one server environment and user. Without credentials there is no
 * authenticator and the clients send their requests unauthenticated.
 */
public class Comms {
    private static final String CLIENT_ID = "YOUR_AUTH_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_AUTH_CLIENT_SECRET";

    private final PrivirelAuthenticator authenticator;
    private final RestAPI restApi;
    private final EpgApiImpl epgApiImpl;
    private final WatchableAPI watchableApi;
    private final AudioBookAPI audioBookApi;
    private final UserAccountAPI userAccountApi;
    private final UserPrefsAPI userPrefsApi;
    private final ViewAPI viewApi;
    private final KatsomoAPI katsomoApi;
    private final KatsomoAPI cmoreApi;

    private Comms(Builder builder) {
        PrivirelEnvironment environment = builder.environment;
        OkHttpClient client = builder.client;

        // An authenticator already created through the builder is reused, so the caller and every
        // API here share one instance.
        authenticator = builder.authenticator();
        restApi = new RestAPI(builder.app, environment, authenticator, client);
        epgApiImpl = new EpgApiImpl(environment, authenticator, client, builder.app);
        watchableApi = new WatchableAPI(environment, authenticator, client);
        audioBookApi = new AudioBookAPI(environment, authenticator, client);
        userAccountApi = new UserAccountAPI(environment, authenticator, client);
        userPrefsApi = new UserPrefsAPI(environment, authenticator, client);
        viewApi = new ViewAPI(environment, authenticator, client);
        // Only Production and STANDIN have their own mapping; every other environment uses
        // Testing.
        KatsomoAPI.Environment katsomoEnvironment = environment == PrivirelEnvironment.Production
                ? KatsomoAPI.Environment.Production : environment == PrivirelEnvironment.STANDIN
                ? KatsomoAPI.Environment.StandIn : KatsomoAPI.Environment.Testing;
        // These clients are given no authenticator, only the shared HTTP client and the mapped
        // environment.
        katsomoApi = new KatsomoAPI(client, KatsomoAPI.Service.Katsomo, katsomoEnvironment);
        cmoreApi = new KatsomoAPI(client, KatsomoAPI.Service.Cmore, katsomoEnvironment);
    }

    public EpgApiImpl epgApiImpl() {
        return epgApiImpl;
    }

    public AudioBookAPI getAudioBookApi() {
        return audioBookApi;
    }

    public PrivirelAuthenticator getAuthenticator() {
        return authenticator;
    }

    public RestAPI getRestApi() {
        return restApi;
    }

    public UserAccountAPI getUserAccountApi() {
        return userAccountApi;
    }

    public UserPrefsAPI getUserPrefsApi() {
        return userPrefsApi;
    }

    public ViewAPI getViewApi() {
        return viewApi;
    }

    public WatchableAPI getWatchableApi() {
        return watchableApi;
    }

    public KatsomoAPI getKatsomoApi() {
        return katsomoApi;
    }

    public KatsomoAPI getCmoreApi() {
        return cmoreApi;
    }

    public static class Builder {
        private final PrivirelApplication app;
        private final Credentials credentials;
        private final OkHttpClient client;
        /**
         * Production unless environment() is called.
         */
        private PrivirelEnvironment environment = PrivirelEnvironment.Production;
        private AccountInformation accountInformation;
        private Authentication authentication;
        private PrivirelAuthenticator authenticator;

        /**
         * @param credentials the user's credentials, or null for an environment without a user
         */
        public Builder(PrivirelApplication app, Credentials credentials, OkHttpClient client) {
            this.app = app;
            this.credentials = credentials;
            this.client = client;
        }

        public Builder accountInformation(AccountInformation accountInformation) {
            this.accountInformation = accountInformation;
            return this;
        }

        public Builder authentication(Authentication authentication) {
            this.authentication = authentication;
            return this;
        }

        public Builder environment(PrivirelEnvironment environment) {
            this.environment = environment;
            return this;
        }

        public PrivirelEnvironment environment() {
            return environment;
        }

        /**
         * Created on first call with the environment and authentication set so far; the built
         * Comms uses this same authenticator. Null when there are no credentials.
         */
        public PrivirelAuthenticator authenticator() {
            // Created once. Changing environment or authentication after the first call does not
            // affect it. For example, after environment(Testing) the APIs use Testing while the
            // authenticator stays on the earlier environment.
            if (authenticator == null && credentials != null) {
                authenticator = new PrivirelAuthenticator(environment, credentials, CLIENT_ID, CLIENT_SECRET,
                        authentication, client, CredentialManager.getInstance(app));
            }
            return authenticator;
        }

        public Comms build() {
            // Each build makes new API clients, but every build from this builder shares the one
            // authenticator.
            return new Comms(this);
        }
    }
}
