/*
 * Runs user login against a server environment chosen from the credentials, then installs the
 * result application-wide and reports it to listeners. login picks the environment and treats an
 * empty username as anonymous. Otherwise it authenticates directly, or, for email usernames when a
 * credential picker is set, through an Elisa ID token followed by a user choice among Privirel
 * credentials. Every successful authentication passes through authenticationCompleted, which
 * resets application state, saves the environment, fetches account information and stores the
 * credentials before reporting LoginOk. Mobile logins are handed to a MobileLoginOperation, which
 * stays pending until completeMobileLoginOperation cancels it.
 */
package com.welvofen.privirel.ng.model;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.ui.login.MobileLoginOperation;
import com.welvofen.privirel.ui.Comms;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.ListPicker;
import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.PrivirelCredential;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.restapi.RestAPI;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

/**
 * Singleton that runs the Privirel, Elisa ID, anonymous and mobile login flows and reports each
 * result to every registered listener.
 */
public class LoginManager {

    public interface LoginListener {
        /**
         * Of these results, this class itself only ever reports LoginOk, IncorrectCredentials and
         * NetworkError.
         */
        enum LoginResult {
            LoginOk,
            IncorrectCredentials,
            NetworkError,
            InvalidMobileNumber,
            IncorrectSpamPreventionCode,
            SpamPreventionCodeRequired,
            NoMobileCertificate,
            SmartLoginFailure,
        }

        void loginComplete(LoginResult result, Credentials credentials);
    }

    private static final String TAG = LoginManager.class.getSimpleName();

    private static LoginManager instance;

    /**
     * Every result goes to each member of this set, and login refuses to run while it is empty.
     */
    private Set<LoginListener> loginListeners = new HashSet<>();

    /**
     * Holds the one pending mobile login; each mobileLogin call replaces it and
     * completeMobileLoginOperation clears it.
     */
    private MobileLoginOperation mobileLoginOperation;

    private ListPicker privirelCredentialPicker;
    /**
     * Set by the Elisa ID flow once the credentials arrive and exposed through its getter; it
     * carries that flow's token and result handler.
     */
    private ListPickerCallback privirelCredentialPickerCallback;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Subject smartLoginCodeSubject = PublishSubject.create();

    private LoginManager() {
    }

    /**
     * Shorter form with no extra listener, so only the registered listeners hear the result.
     */
    private void authenticationCompleted(Comms.Builder builder, Credentials credentials, Authentication authentication) {
        authenticationCompleted(builder, credentials, authentication, null);
    }

    private void callListeners(LoginListener.LoginResult result, Credentials credentials) {
        for (LoginListener listener : loginListeners) {
            listener.loginComplete(result, credentials);
        }
    }

    private static PrivirelEnvironment determineServerEnvironment(Credentials credentials) {

        List<Pair<String, PrivirelEnvironment>> serverList = credentials.getType() == Credentials.CredentialsType.MobileId ? getDevEnvironmentsForMobile() : getDevEnvironments();

        String username = credentials.getUsername();
        String server = credentials.getServer();

        // Default
        PrivirelEnvironment selectedServer = PrivirelEnvironment.Production;
        PrivirelEnvironment requestedServer = selectedServer;

        // Transform server name to privirel environment
        if (!TextUtils.isEmpty(server))
            requestedServer = Enum.valueOf(PrivirelEnvironment.class, server.substring(1));

        // Check if server selection was overwritten by username
        for (Pair<String, PrivirelEnvironment> element : serverList) {
            // A username suffix wins over the server field and ends the loop. A server match does
            // not end it, so a later suffix can still override. Environments that are not in the
            // list, such as Production, are reached only as the default.
            if (username.endsWith(element.first)) {
                selectedServer = element.second;

                username = username.substring(0, username.length() - element.first.length());
                credentials.setUsername(username);
                // Stores the upper-cased environment name with a leading @, which is the form the
                // server field is parsed from above.
                credentials.setServer("@" + element.second.toString().toUpperCase());
                break;
            } else if (requestedServer.equals(element.second))
                selectedServer = element.second;
        }
        return selectedServer;
    }

    private static List<Pair<String, PrivirelEnvironment>> getDevEnvironments() {
        return Arrays.asList(new Pair<>("@RC", PrivirelEnvironment.RC),
                new Pair<>("@DEV", PrivirelEnvironment.DEV),
                new Pair<>("@DEV2", PrivirelEnvironment.DEV2),
                new Pair<>("@DEV3", PrivirelEnvironment.DEV3),
                new Pair<>("@HIRVI", PrivirelEnvironment.HIRVI),
                new Pair<>("@STANDIN", PrivirelEnvironment.STANDIN));
    }

    private static List<Pair<String, PrivirelEnvironment>> getDevEnvironmentsForMobile() {
        // The mobile list uses # codes instead of @ names; for example, 0401234567#72 selects RC
        // and leaves the username 0401234567.
        return Arrays.asList(new Pair<>("#72", PrivirelEnvironment.RC),
                new Pair<>("#338", PrivirelEnvironment.DEV),
                new Pair<>("#3382", PrivirelEnvironment.DEV2),
                new Pair<>("#3383", PrivirelEnvironment.DEV3),
                new Pair<>("#44784", PrivirelEnvironment.HIRVI),
                new Pair<>("#7826346", PrivirelEnvironment.STANDIN));
    }

    public static LoginManager getInstance() {
        // Created lazily on first use, and all callers share this one instance.
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    private static boolean isEmailValid(String email) {
        if (TextUtils.isEmpty(email))
            return false;
        int index = email.indexOf('@');
        return index > 0 && index < email.length() - 1;
    }

    public void addLoginListener(LoginListener listener) {
        loginListeners.add(listener);
    }

    public void authenticationCompleted(Comms.Builder builder, Credentials credentials, Authentication authentication, LoginListener loginListener) {
        Utility.Log.d(TAG, "loginCompleted");
        PrivirelApplication application = PrivirelApplication.getInstance();

        // Reset all state to the default
        application.clearApplicationState();

        SettingsManager settingsManager = application.getSettingsManager();
        Settings settings = settingsManager.getSettings();
        // The environment is saved before the account request, so it stays stored even if that
        // request fails.
        settings.setServerEnvironment(builder.environment());
        settingsManager.saveSettings(settings);

        application.setupEnvironment(builder);

        // Requests account information for every category, and the login result is reported only
        // after this returns.
        application.getRestAPI().getAccountV2Information(EnumSet.allOf(RestAPI.AccountInfoCategory.class))
            .subscribe(response -> {
                    AccountInformation accountInformation = response;

                    Utility.Log.d(TAG, "AccountV2InformationListener.onResponse()");

                    if(credentials.getType() == Credentials.CredentialsType.Smart) {
                        // For Smart logins the username is replaced with the account's
                        // entertainment-credentials username.
                        credentials.setUsername(accountInformation.getUserInfo().entertainmentCredentials.username);
                    }

                    // Store credentials, authentication and account info
                    CredentialManager cred = CredentialManager.getInstance(
                            application.getApplicationContext());

                    Utility.Log.d(TAG, "AccountV2InformationListener.onResponse() response ok");

                    cred.setAccountV2Information(accountInformation);
                    cred.setCredentials(credentials);
                    cred.setAuthentication(authentication);
                    application.initAnalytics();

                    // Access info is updated before listeners are told LoginOk.
                    application.getProgramLibraryAccessManager().updateAccessInfoFromServer(accountInformation, null, null);

                    LoginListener.LoginResult result = LoginListener.LoginResult.LoginOk;
                    callListeners(result, credentials);
                    // This extra listener is called on top of the registered set, so a listener
                    // that is both registered and passed here hears the result twice.
                    if (loginListener != null)
                        loginListener.loginComplete(result, credentials);
                },
                error -> {
                    // A failed account request reports NetworkError, but the state reset and the
                    // new environment stay in effect.
                    callListeners(LoginListener.LoginResult.NetworkError, credentials);
                    if (loginListener != null)
                        loginListener.loginComplete(LoginListener.LoginResult.NetworkError, credentials);
                });
    }

    public void completeMobileLoginOperation(MobileLoginOperation operation) {
        // Ignores null and any operation other than the pending one, so a stale operation cannot
        // clear a newer one.
        if (operation != null && operation.equals(mobileLoginOperation)) {
            operation.cancelOperation();
            mobileLoginOperation = null;
        }
    }

    public MobileLoginOperation getPendingMobileLoginOperation() {
        return mobileLoginOperation;
    }

    public ListPickerCallback getPrivirelCredentialPickerCallback() {
        return privirelCredentialPickerCallback;
    }

    /**
     * Throws when no listener is registered, because outcomes are reported only through the
     * registered listeners.
     */
    public void login(Credentials credentials, boolean autoSelectFirstEntertainmentCredentials) {
        if (loginListeners.isEmpty())
            throw new IllegalArgumentException("loginListener not set");

        final PrivirelEnvironment selectedEnvironment = determineServerEnvironment(credentials);

        PrivirelApplication application = PrivirelApplication.getInstance();

        if (TextUtils.isEmpty(credentials.getUsername())) {
            Utility.Log.d(TAG, "anonymous " + credentials.getServer());
            // Anonymous path: the environment is set up without credentials and LoginOk is
            // reported without contacting the server.
            application.setupEnvironment(application.createCommsBuilder(null).environment(selectedEnvironment));
            callListeners(LoginListener.LoginResult.LoginOk, credentials);
            return;
        }

        // Email usernames become Elisa ID logins only when a picker exists and auto-selection is
        // off; otherwise the type stays as given.
        if(isEmailValid(credentials.getUsername()) && !autoSelectFirstEntertainmentCredentials && privirelCredentialPicker != null) {
            credentials.setType(Credentials.CredentialsType.ElisaId);
            credentials.setTypeSpecificUsername(credentials.getUsername());
        }

        final Comms.Builder builder = application.createCommsBuilder(credentials).environment(selectedEnvironment);
        final PrivirelAuthenticator authenticator = builder.authenticator();

        // Shared result handler for every authentication below. Success completes the login, while
        // a failure maps the error message access_denied to IncorrectCredentials and anything
        // else, including a missing message, to NetworkError.
        BiConsumer<Authentication,Throwable> consumer = (authentication,throwable) -> {
            if(authentication != null) {
                Utility.Log.d(TAG, "Rest login success");
                authenticationCompleted(builder, credentials, authentication);
            } else {
                Utility.Log.e(TAG, "Rest login failed");
                LoginListener.LoginResult loginResult = "access_denied".equals(
                        RetrofitUtil.getErrorMessage(throwable)) ?
                        LoginListener.LoginResult.IncorrectCredentials :
                        LoginListener.LoginResult.NetworkError;
                callListeners(loginResult, credentials);
            }
        };

        if (credentials.getType() == Credentials.CredentialsType.MobileId) {
            // This check comes after the anonymous path, so a MobileId credential with an empty
            // username still counts as anonymous.
            throw new IllegalArgumentException("login() does not support MobileId login, call mobileLogin()");
        } else if (credentials.getType() == Credentials.CredentialsType.ElisaId) {
            authenticator.getElisaId().flatMap(e -> {
                if (e.getSuccess() && !TextUtils.isEmpty(e.getToken())) {
                        // Pairs the Elisa ID response with the Privirel credentials fetched using
                        // its token, so the subscriber has both.
                        return Single.zip(
                                Single.just(e),
                                authenticator.getPrivirelCredentials(e.getToken()),
                                Pair::create);
                }
                // An unsuccessful response or an empty token falls into the error branch, which
                // retries as a plain Privirel login.
                return Single.error(new Throwable());
            }).subscribe(pair -> {
                // The callback authenticates with the chosen credential id and the Elisa ID token.
                // cancelSelection does nothing, so a cancelled choice sends no result to the
                // listeners.
                privirelCredentialPickerCallback = new ListPickerCallback() {
                    @Override
                    public void select(PrivirelCredential privirelCredential) {
                        authenticator.authenticate(privirelCredential.getId(),
                                pair.first.getToken()).subscribe(consumer);
                    }

                    @Override
                    public void cancelSelection() {
                    }
                };
                // If the picker was removed before this response arrives, the callback is stored
                // but no options are shown.
                if(privirelCredentialPicker != null)
                    privirelCredentialPicker.options(pair.second.getCredentials(),
                                                   privirelCredentialPickerCallback);
            }, throwable -> {
                // If the Elisa ID step fails, the credentials are converted permanently to the
                // Privirel type.
                credentials.setType(Credentials.CredentialsType.Privirel);
                authenticator.authenticate(true).subscribe(consumer);
            });
        } else {
            // Privirel login
            authenticator.authenticate(true).subscribe(consumer);
        }
    }

    /**
     * Does not check for listeners; the returned operation drives the mobile flow and stays
     * pending until completeMobileLoginOperation receives it.
     */
    public MobileLoginOperation mobileLogin(Credentials credentials) {

        final PrivirelEnvironment selectedEnvironment = determineServerEnvironment(credentials);
        PrivirelApplication application = PrivirelApplication.getInstance();

        final Comms.Builder builder = application.createCommsBuilder(credentials).environment(selectedEnvironment);

        // Runs after determineServerEnvironment, so any # suffix has already been stripped from
        // the type-specific username.
        credentials.setTypeSpecificUsername(credentials.getUsername());

        MobileLoginOperation operation = new MobileLoginOperation(builder, credentials);
        // The operation gets the picker in place at this moment, so setting another picker later
        // does not reach it.
        operation.setPrivirelCredentialPicker(privirelCredentialPicker);
        mobileLoginOperation = operation;
        return operation;
    }

    public void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    public void setPrivirelCredentialPicker(ListPicker listPicker) {
        // The picker is read when login or mobileLogin runs, so it must be set first. Without it,
        // email logins go the Privirel route.
        privirelCredentialPicker = listPicker;
    }
}
