/*
 * Runs a mobile-ID login as a state machine. login requests a token for the phone number, plus any
 * spam-prevention code that was set, and a poller then asks repeatedly whether the user has
 * confirmed on the phone. After that the account list is fetched, an account is picked through a
 * ListPicker, and that account is authenticated before LoginManager finishes the session. The
 * resumable steps record a LoginState before checking isPaused, so pauseOperation can stop the
 * flow at a step and continueOperation can run that step again. Results pass from step to step in
 * shared fields such as tokenData and mobileIdAuthentication, and reach the UI through a
 * null-checked wrapper around the optional LoginOperationListener.
 */
package com.welvofen.privirel.ng.ui.login;

import android.os.Handler;
import android.text.TextUtils;

import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ui.Comms;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.ListPicker;
import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.MobileIdAuthentication;
import privirel.ng.data.authentication.MobileIdToken;
import privirel.ng.data.authentication.MobileIdTokenData;
import privirel.ng.data.authentication.PrivirelCredential;
import privirel.ng.data.authentication.PrivirelCredentials;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.restapi.PrivirelAuthenticator;

public class MobileLoginOperation {

    private static final String TAG = MobileLoginOperation.class.getSimpleName();
    private final Comms.Builder commsBuilder;
    private Credentials credentials;

    /**
     * InvalidPhoneNumber and IncorrectSpamPreventionCode go out through inputError without a move
     * to Failed, so the user can correct the input and call login again. The other codes go out
     * through failed.
     */
    public enum ErrorCode {
        GenericError,
        Cancelled,
        InvalidPhoneNumber,
        IncorrectSpamPreventionCode,
        NoMobileCertificate,
        PollingTimeout
    }

    /**
     * continueOperation switches on this value to choose which step to run again.
     * PollingAuthentication has no case there, so resuming while the poller runs does nothing.
     */
    enum LoginState {
        Initialized,
        RequestingToken,
        RequestingSpamPreventionCodeFromUser,
        StartingAuthenticationPolling,
        PollingAuthentication,
        GettingPrivirelAccounts,
        PickingPrivirelAccount,
        AuthenticatingAccount,
        GettingAccountInformation,
        Failed,
        Successful
    }

    /**
     * Handles the reply to the first token request. A usable reply stores tokenData and starts
     * polling; any other reply picks an ErrorCode from its issue string.
     */
    private class MobileIdTokenListener {

        private LoginOperationListener loginListener;

        public MobileIdTokenListener(LoginOperationListener listener) {
            this.loginListener = listener;
        }

        public void onErrorResponse(Throwable error) {
            moveToState(LoginState.Failed);
            loginListener.failed(ErrorCode.GenericError);
        }

        public void onResponse(MobileIdToken token) {
            // A reply that reports success but has null data is not accepted here; it falls
            // through to the issue checks and ends in the generic-error branch.
            if (token.getSuccess() && token.getData() != null) {
                tokenData = token.getData();
                pollAuthentication();
            } else {
                String issue = token.getIssue();
                if ("MSISDN_INVALID".equals(issue)) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Mobile id authentication failed due to invalid msisdn"));
                    // The state stays RequestingToken, so a paused operation that is resumed
                    // restarts login from the beginning.
                    loginListener.inputError(ErrorCode.InvalidPhoneNumber);
                } else if ("SPAM_PREVENTION_CODE_MISSING".equals(issue)) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Mobile id authentication failed due to missing spam prevention code"));
                    // login sends whatever setSpamPreventionCode stored, so calling login again
                    // after a code has been set resends the request with it. Resuming from this
                    // state only repeats the prompt.
                    moveToState(LoginState.RequestingSpamPreventionCodeFromUser);
                    loginListener.spamPreventionCodeRequired();
                } else if ("SPAM_PREVENTION_CODE_WRONG".equals(issue)) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Mobile id authentication failed due to incorrect spam prevention code"));
                    loginListener.inputError(ErrorCode.IncorrectSpamPreventionCode);
                } else if ("NO_CERTIFICATE".equals(issue)) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Mobile id authentication failed due to no certificate"));
                    moveToState(LoginState.Failed);
                    loginListener.failed(ErrorCode.NoMobileCertificate);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Mobile id authentication failed due to generic error"));
                    moveToState(LoginState.Failed);
                    loginListener.failed(ErrorCode.GenericError);
                }
            }
        }
    }

    /**
     * Runnable posted on a Handler; each run sends one poll, and the reply decides whether to post
     * again. The 60-count budget is shared between errors and pending replies. The first poll runs
     * after 10 s and up to 59 more follow at 3 s intervals, so the poller gives up after about 10
     * + 59 × 3 = 187 s plus request time.
     */
    private class MobileIdAuthenticationPoller implements Runnable {

        private final String TAG = MobileIdAuthenticationPoller.class.getSimpleName();

        private int pollingCount = 60;
        /**
         * Handler() with no argument binds to the Looper of the creating thread, so
         * pollAuthentication must be called on a thread that has one.
         */
        private Handler handler = new Handler();
        /**
         * removeCallbacks cancels only pending posts, not a request already sent, so this flag
         * makes late replies do nothing.
         */
        private boolean isStopped;

        public MobileIdAuthenticationPoller() {

        }

        public void onErrorResponse(Throwable error) {
            if (isStopped) {
                Utility.Log.v(TAG, "onErrorResponse: already stopped");
                return;
            }

            // OK, let's retry
            pollingCount--;
            // Trace: the count starts at 60 and each reply lowers it, so replies 1 to 59 post a
            // new poll and reply 60 ends polling with a failure.
            if (pollingCount > 0) {
                Utility.Log.v(TAG, "onErrorResponse: poll again, count left: " + pollingCount);
                handler.postDelayed(this, 3000);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Mobile id authentication failed for generic error"));
                fail(ErrorCode.GenericError);
            }
        }

        public void onResponse(MobileIdAuthentication authentication) {
            if (isStopped) {
                Utility.Log.v(TAG, "onResponse: already stopped");
                return;
            }
            pollingCount--;

            // A reply that reports success but has an empty token still counts as pending and uses
            // up one poll from the budget.
            if (!authentication.getSuccess() || TextUtils.isEmpty(authentication.getToken())) {
                if (pollingCount > 0) {
                    Utility.Log.v(TAG, "onResponse: poll again, count left: " + pollingCount);
                    handler.postDelayed(this, 3000);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Mobile id authentication failed due to timeout"));
                    fail(ErrorCode.PollingTimeout);
                }
            } else {
                pollingFinished(authentication);
            }
        }

        @Override
        public void run() {
            Utility.Log.v(TAG, "run");
            // tokenData is cleared only by cancelOperation, and this run fails instead of sending
            // a poll with no token.
            if (tokenData != null) {
                authenticator
                        .pollMobileIdToken(tokenData.getToken())
                        .subscribe(
                                this::onResponse,
                                this::onErrorResponse);
            } else {
                fail(ErrorCode.GenericError);
            }
        }

        /**
         * The first poll waits 10 s; later polls are posted after 3 s by the reply handlers.
         */
        public void start() {
            handler.postDelayed(this, 10000);
        }

        public void stop() {
            handler.removeCallbacks(this);
            isStopped = true;
        }
    }

    /**
     * Receives the account list and offers it to the picker. listPickerCallback sends a choice to
     * accountSelected and a cancellation to fail(Cancelled), and getListPickerCallback exposes the
     * callback to the UI.
     */
    private class PrivirelAccountListener {

        private PrivirelCredentials credentialsResponse;
        private ListPickerCallback listPickerCallback = new ListPickerCallback() {

            @Override
            public void cancelSelection() {
                fail(ErrorCode.Cancelled);
            }

            @Override
            public void select(PrivirelCredential credential) {
                accountSelected(credential);
            }
        };

        public PrivirelAccountListener() {
        }

        /**
         * Without a picker set, the state still moves to PickingPrivirelAccount but nothing is
         * shown; continueOperation can show it later through selectPrivirelAccount.
         */
        private void pickAccount() {
            moveToState(LoginState.PickingPrivirelAccount);
            if (privirelCredentialPicker != null) {
                privirelCredentialPicker.options(
                        credentialsResponse.getCredentials(),
                        listPickerCallback);
            }
        }

        public void onErrorResponse(Throwable error) {
            fail(ErrorCode.GenericError);
        }

        public void onResponse(PrivirelCredentials credentialsResponse) {
            // Only a null list fails here; an empty list is still handed to the picker.
            if (credentialsResponse.getCredentials() == null) {
                fail(ErrorCode.GenericError);
            } else {
                this.credentialsResponse = credentialsResponse;
                pickAccount();
            }
        }
    }

    /**
     * Outcomes reported to the UI. In the shown code every failed call comes after the state has
     * moved to Failed, while inputError leaves the state unchanged.
     */
    public interface LoginOperationListener {
        void inputError(ErrorCode code);

        void spamPreventionCodeRequired();

        void startedPolling(String eventId);

        void pollingFinished();

        void success(Authentication authentication);

        void failed(ErrorCode code);
    }

    private final PrivirelAuthenticator authenticator;
    /**
     * Stays null until setSpamPreventionCode is called; login passes it on as it is.
     */
    private String spamPreventionCode;
    private LoginState state = LoginState.Initialized;
    private LoginOperationListener loginOperationListener;
    private ListPicker privirelCredentialPicker;
    private MobileIdTokenData tokenData;
    /**
     * Non-null from the start of polling until stopAuthenticationPolling clears it;
     * pollAuthentication refuses to start a second poller while it is set.
     */
    private MobileIdAuthenticationPoller authenticationPoller;
    private PrivirelAccountListener accountListener;
    private PrivirelCredential selectedPrivirelCredential;
    /**
     * Result of successful polling; its token is needed by getAccounts and by
     * authenticateWithAccount.
     */
    private MobileIdAuthentication mobileIdAuthentication;
    private Authentication authentication;

    // Forwards events to the current listener only when one is set.
    private LoginOperationListener loginOperationListenerWrapper = new LoginOperationListener() {
        @Override
        public void inputError(ErrorCode code) {
            if (loginOperationListener != null) {
                loginOperationListener.inputError(code);
            }
        }

        @Override
        public void spamPreventionCodeRequired() {
            if (loginOperationListener != null) {
                loginOperationListener.spamPreventionCodeRequired();
            }
        }

        @Override
        public void pollingFinished() {
            if (loginOperationListener != null) {
                loginOperationListener.pollingFinished();
            }
        }

        @Override
        public void startedPolling(String token) {
            if (loginOperationListener != null) {
                loginOperationListener.startedPolling(token);
            }
        }

        @Override
        public void success(Authentication authentication) {
            if (loginOperationListener != null) {
                loginOperationListener.success(authentication);
            }
        }

        @Override
        public void failed(ErrorCode code) {
            if (loginOperationListener != null) {
                loginOperationListener.failed(code);
            }
        }
    };

    public MobileLoginOperation(Comms.Builder builder, Credentials credentials) {
        commsBuilder = builder;
        this.credentials = credentials;
        // The authenticator is taken from the builder once, and every request in this operation
        // uses it.
        authenticator = builder.authenticator();
    }

    /**
     * Copies the chosen account's username into credentials and sets the password to null, so
     * LoginManager receives only the username.
     */
    private void accountSelected(PrivirelCredential credential) {
        Utility.Log.v(TAG, "accountSelected");
        selectedPrivirelCredential = credential;
        credentials.setUsername(selectedPrivirelCredential.getUsername());
        credentials.setPassword(null);
        authenticateWithAccount();
    }

    /**
     * Set by pauseOperation and cleared by continueOperation. Steps that check it have already
     * recorded their state, so continueOperation can run them again.
     */
    private boolean isPaused;

    private void authenticateWithAccount() {
        Utility.Log.v(TAG, "authenticateWithAccount");
        moveToState(LoginState.AuthenticatingAccount);

        if (isPaused) return;

        // The chosen account id is sent with the token from polling, so both
        // selectedPrivirelCredential and mobileIdAuthentication must already be set.
        authenticator
                .authenticate(selectedPrivirelCredential.getId(), mobileIdAuthentication.getToken())
                .subscribe(response -> authenticationCompleted((Authentication) response),
                        error -> fail(ErrorCode.GenericError));
    }

    private void authenticationCompleted(Authentication authentication) {
        Utility.Log.v(TAG, "authenticationCompleted");
        moveToState(LoginState.GettingAccountInformation);
        // Kept so that continueOperation in GettingAccountInformation can repeat this call and
        // success can report it.
        this.authentication = authentication;
        LoginManager.getInstance().authenticationCompleted(commsBuilder, credentials, authentication, new LoginManager.LoginListener() {
            @Override
            public void loginComplete(LoginResult result, Credentials credentials) {
                // Any result other than LoginOk is reported as GenericError.
                if (result.equals(LoginResult.LoginOk)) {
                    success();
                } else {
                    fail(ErrorCode.GenericError);
                }
            }
        });
    }

    private void fail(ErrorCode code) {
        fail(code, true);
    }

    /**
     * With updateState false the code is reported but the state is left as it is.
     */
    private void fail(ErrorCode code, boolean updateState) {
        if (updateState) {
            moveToState(LoginState.Failed);
        }
        loginOperationListenerWrapper.failed(code);
    }

    private void getAccounts() {
        Utility.Log.v(TAG, "getAccounts");

        // Like the other resumable steps, the state is recorded before the pause check so
        // continueOperation calls this method again.
        moveToState(LoginState.GettingPrivirelAccounts);

        if (isPaused) return;

        accountListener = new PrivirelAccountListener();
        // Each fetch gets a new listener, so getListPickerCallback returns the callback belonging
        // to the latest list.
        authenticator
                .getPrivirelCredentials(mobileIdAuthentication.getToken())
                .subscribe(accountListener::onResponse, accountListener::onErrorResponse);
    }

    /**
     * Every state change goes through here; besides the log line it does nothing, so a new state
     * alone starts no work.
     */
    private void moveToState(LoginState newState) {
        Utility.Log.d(TAG, "moveToState %1$s from %2$s", newState, state);
        state = newState;
    }

    /**
     * The result must be stored before getAccounts, which reads its token.
     */
    private void pollingFinished(MobileIdAuthentication result) {
        Utility.Log.v(TAG, "pollingFinished");
        mobileIdAuthentication = result;
        loginOperationListenerWrapper.pollingFinished();
        getAccounts();
    }

    /**
     * State PickingPrivirelAccount is set only inside pickAccount, so accountListener is already
     * set whenever continueOperation reaches this call.
     */
    private void selectPrivirelAccount() {
        Utility.Log.v(TAG, "selectPrivirelAccount");
        accountListener.pickAccount();
    }

    private void stopAuthenticationPolling() {
        Utility.Log.v(TAG, "stopAuthenticationPolling");
        if (authenticationPoller != null) {
            authenticationPoller.stop();
            authenticationPoller = null;
        }
    }

    private void success() {
        Utility.Log.v(TAG, "success()");
        moveToState(LoginState.Successful);
        loginOperationListenerWrapper.success(authentication);
    }

    /**
     * Stops polling first so no poll runs during the cancel. Unless login has already succeeded,
     * it marks the operation Failed and asks the server to cancel the pending token; the outcome
     * is ignored and no listener is called.
     */
    public void cancelOperation() {
        Utility.Log.v(TAG, "cancelOperation()");
        stopAuthenticationPolling();
        if (state != LoginState.Successful) {
            moveToState(LoginState.Failed);
            if (tokenData != null && !Utility.isEmpty(tokenData.getToken())) {
                authenticator
                        .cancelMobileIdLogin(tokenData.getToken())
                        .subscribe(() -> {
                        }, error -> {
                        });
                // Clearing tokenData means a second cancel sends no further cancel request.
                tokenData = null;
            }
        }
    }

    /**
     * Does nothing unless pauseOperation came first. Otherwise it clears the pause and runs the
     * step for the recorded state, with whatever fields the earlier steps stored.
     */
    public void continueOperation() {
        Utility.Log.v(TAG, "continueOperation()");

        if (!isPaused) {
            Utility.Log.e(TAG, "continueOperation() not paused!");
            return;
        }

        isPaused = false;
        switch (state) {
            case Initialized:
            case RequestingToken:
                // Restart full operation
                login();
                break;

            case RequestingSpamPreventionCodeFromUser:
                loginOperationListenerWrapper.spamPreventionCodeRequired();
                break;

            case StartingAuthenticationPolling:
                pollAuthentication();
                break;

            case GettingPrivirelAccounts:
                getAccounts();
                break;

            case PickingPrivirelAccount:
                selectPrivirelAccount();
                break;

            case AuthenticatingAccount:
                authenticateWithAccount();
                break;

            case GettingAccountInformation:
                authenticationCompleted(authentication);
                break;

            case Failed:
                // The original error code is not kept, so a resumed failure is always reported as
                // GenericError.
                fail(ErrorCode.GenericError);
                break;

            case Successful:
                success();
                break;

            // Covers PollingAuthentication; the poller was never paused and keeps reporting by
            // itself.
            default:
                break;
        }
    }

    /**
     * Returns null until getAccounts has run and created an account listener.
     */
    public ListPickerCallback getListPickerCallback() {
        if (accountListener != null) {
            return accountListener.listPickerCallback;
        }
        return null;
    }

    /**
     * Does not check isPaused; it always sends the token request, using the type-specific username
     * and the current spam-prevention code.
     */
    public void login() {
        Utility.Log.v(TAG, "login");
        moveToState(LoginState.RequestingToken);
        MobileIdTokenListener result = new MobileIdTokenListener(loginOperationListenerWrapper);
        authenticator
                .authenticateWithMobileId(credentials.getTypeSpecificUsername(), spamPreventionCode)
                .subscribe(result::onResponse, result::onErrorResponse);
    }

    /**
     * Only sets the flag; requests already sent and the poller keep running, and their replies are
     * still handled.
     */
    public void pauseOperation() {
        Utility.Log.v(TAG, "pauseOperation()");
        isPaused = true;
    }

    /**
     * Records StartingAuthenticationPolling before the pause check so a resume can call this
     * again. It throws if no token is stored or a poller already exists, and moves to
     * PollingAuthentication only after both checks pass.
     */
    public void pollAuthentication() {
        Utility.Log.v(TAG, "pollAuthentication");
        moveToState(LoginState.StartingAuthenticationPolling);

        if (isPaused) return;

        if (tokenData == null) {
            throw new IllegalStateException("tokenData not set!");
        }

        if (authenticationPoller != null) {
            throw new IllegalStateException("Already polling!");
        }

        moveToState(LoginState.PollingAuthentication);
        // The listener gets the event id from the token data, not the token itself.
        loginOperationListenerWrapper.startedPolling(tokenData.getEventId());
        authenticationPoller = new MobileIdAuthenticationPoller();
        authenticationPoller.start();
    }

    /**
     * Passing null is allowed; the wrapper then drops every event.
     */
    public void setLoginOperationListener(LoginOperationListener listener) {
        loginOperationListener = listener;
    }

    public void setSpamPreventionCode(String spamPreventionCode) {
        this.spamPreventionCode = spamPreventionCode;
    }

    public void setPrivirelCredentialPicker(ListPicker listPicker) {
        privirelCredentialPicker = listPicker;
    }
}
