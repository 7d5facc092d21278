/*
 * Runs the login screen around LoginManager. A form login reports back through loginComplete. A
 * mobile ID login is a MobileLoginOperation whose listener callbacks switch screens in the
 * fragment container. An account choice arrives through options() with a callback, which select
 * and cancelSelection forward to. The form is visible only while the container is empty, and this
 * is rechecked on every back stack change. A pending mobile login survives recreation: onPause
 * pauses it, onCreate restores the saved failure flag, and onPostResume continues it. onDestroy
 * removes the listener and picker that onCreate registered, but ends the mobile login only when
 * finishing.
 */
package com.welvofen.privirel.ng.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.partner.PartnerData;
import com.welvofen.privirel.ng.ui.partner.PartnerLoginFailedFragment;
import com.welvofen.privirel.ng.ui.partner.PartnerLoginProcessFragment;
import com.welvofen.privirel.ng.ui.partner.PartnerType;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.ListPicker;
import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.PrivirelCredential;
import privirel.ng.data.rapi.Authentication;

/**
 * Login screen. Shows the username/password form (LoginManager.login); the mobile ID login
 * (MobileIdLoginFragment, then MobileIdAuthenticationFlowFragment while MobileLoginOperation runs);
 * the account choice when a login has several accounts (PrivirelAccountSelectionFragment, as
 * LoginManager's ListPicker); and, when partner data is given, the partner login screens.
 * <p>
 * After a successful login the return intent is started, or home when there is none.
 */
public class AccountLoginActivity extends AppCompatActivity implements AccountLoginFragmentBase.Listener,
        LoginManager.LoginListener, MobileLoginOperation.LoginOperationListener, ListPicker<PrivirelCredential> {

    private static final String TAG = AccountLoginActivity.class.getSimpleName();

    /**
     * Back stack names; popping one by name removes that screen and everything pushed above it.
     */
    private static final String MOBILE_ID_LOGIN = "mobile_id_login";
    private static final String MOBILE_FLOW = "mobile_flow";
    private static final String ACCOUNT_SELECTION = "account_selection";

    /**
     * Partner data from the launching intent; when it is present, this is a partner login.
     */
    private PartnerData partnerData;
    /**
     * Started after a successful non-partner login, in place of the home screen.
     */
    private Intent returnIntent;

    private View loginForm;
    private EditText usernameField;
    private EditText passwordField;
    private TextView errorMessage;
    private ProgressBar loginProgress;
    private Button loginButton;

    /**
     * Set by loginMobile or on recreation and cleared by endMobileLogin; while it is set,
     * loginComplete leaves non-OK results to failed().
     */
    private MobileLoginOperation mobileLoginOperation;
    // Set when the running mobile login reported a failure, so the failure is not replayed by
    // continueOperation and the operation is not paused any more.
    private boolean mobileLoginFailed;
    /**
     * Set when onPause paused the operation, or on recreation of a running one, so onPostResume
     * continues it exactly once.
     */
    private boolean mobileLoginPaused;

    /**
     * Callback of the pending account choice, from options() or taken over on recreation;
     * cancelSelection clears it.
     */
    private ListPickerCallback pickerCallback;

    public boolean isPartnerLogin() {
        return partnerData != null;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The override configuration is first adjusted by AppUtility against the base context,
        // then applied by the framework.
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped in the app's current locale before anything uses it, so this
        // screen's strings follow that locale.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);

        // Partner data sits in a nested bundle; without that bundle, partnerData stays null and
        // this is a plain login.
        final Bundle partnerBundle = getIntent().getBundleExtra("com.welvofen.privirel.intents.Intents.EXTRA_BUNDLE");
        if (partnerBundle != null) {
            // Set before getParcelable; otherwise unparcelling PartnerData can fail because its
            // class cannot be found.
            partnerBundle.setClassLoader(PartnerData.class.getClassLoader());
            partnerData = partnerBundle.getParcelable("com.welvofen.privirel.intents.Intents.EXTRA_PARTNER_DATA");
        }
        returnIntent = getIntent().getParcelableExtra("return_intent");

        loginForm = findViewById(R.id.login_form);
        usernameField = findViewById(R.id.regs_login_username);
        passwordField = findViewById(R.id.regs_login_password);
        errorMessage = findViewById(R.id.regs_login_error_message);
        loginProgress = findViewById(R.id.regs_login_progress);
        loginButton = findViewById(R.id.regs_login_button);

        // Both entry points use the same fragment container; the mobile ID screen goes on the back
        // stack, so Back returns to the form.
        loginButton.setOnClickListener(v -> loginButtonPressed());
        findViewById(R.id.login_mobile_id_button).setOnClickListener(v ->
                showFragment(new MobileIdLoginFragment(), MOBILE_ID_LOGIN));

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only with a non-blank username and a non-empty password; spaces count in
                // the password but not in the username.
                loginButton.setEnabled(!Utility.isEmpty(usernameField.getText().toString().trim())
                        && !Utility.isEmpty(passwordField.getText().toString()));
            }
        };
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        // Done on the keyboard submits like the button; this path skips the button's enabled
        // state, so loginButtonPressed checks the fields itself.
        passwordField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginButtonPressed();
                return true;
            }
            return false;
        });

        final LoginManager loginManager = LoginManager.getInstance();
        // Each instance registers itself, and onDestroy removes both, so a recreated activity
        // takes over from the old one.
        loginManager.addLoginListener(this);
        loginManager.setPrivirelCredentialPicker(this);

        if (savedInstanceState != null) {
            // A mobile login or an account choice still running after recreation is picked up.
            mobileLoginOperation = loginManager.getPendingMobileLoginOperation();
            if (mobileLoginOperation != null) {
                mobileLoginOperation.setLoginOperationListener(this);
                mobileLoginOperation.setPrivirelCredentialPicker(this);
                pickerCallback = mobileLoginOperation.getListPickerCallback();
                // Defaults to false when the key is missing.
                mobileLoginFailed = savedInstanceState.getBoolean("mobile_login_failed");
                // The previous instance paused it in onPause.
                mobileLoginPaused = !mobileLoginFailed;
            } else {
                // With no mobile login running, any pending account choice belongs to
                // LoginManager's own form login.
                pickerCallback = loginManager.getPrivirelCredentialPickerCallback();
            }
        } else {
            // A fresh start completes any mobile login left behind; when none is pending, null is
            // passed.
            loginManager.completeMobileLoginOperation(loginManager.getPendingMobileLoginOperation());

            if (isPartnerLogin()) {
                // Partner screens are pushed only on a fresh start; after recreation, the fragment
                // manager restores them.
                showPartnerLogin();
            }
        }

        if (isPartnerLogin()) {
            // Set on every creation, recreation included; onDestroy clears it only when finishing
            // and only if it still holds this same object.
            PrivirelApplication.getInstance().setPendingPartnerData(partnerData);
        }

        // Back stack pops, whether from Back or from popBackStack calls, show or hide the form.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateFormVisibility);
        updateFormVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Carries the failure flag into the recreated instance, which uses it to decide whether
        // the operation was paused.
        outState.putBoolean("mobile_login_failed", mobileLoginFailed);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs after the fragments have resumed, so the step the operation held back
        // can change screens safely.
        if (mobileLoginPaused) {
            mobileLoginPaused = false;
            if (mobileLoginOperation != null) {
                mobileLoginOperation.continueOperation();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused the operation holds back its next step, so no screen changes are needed
        // when the activity cannot show them.
        if (mobileLoginOperation != null && !mobileLoginFailed) {
            mobileLoginOperation.pauseOperation();
            mobileLoginPaused = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final LoginManager loginManager = LoginManager.getInstance();
        // Removed on every destroy, configuration changes included; the next instance registers
        // again in onCreate.
        loginManager.removeLoginListener(this);
        loginManager.setPrivirelCredentialPicker(null);

        if (mobileLoginOperation != null) {
            // Only the listener is detached; the operation keeps running for the next instance
            // unless the activity is finishing.
            mobileLoginOperation.setLoginOperationListener(null);
        }

        if (isFinishing()) {
            // When finishing, no later instance will pick the operation up, so it is ended here.
            endMobileLogin();

            final PrivirelApplication application = PrivirelApplication.getInstance();
            // Cleared only if no later login replaced it with other partner data.
            if (partnerData != null && application.getPendingPartnerData() == partnerData) {
                application.setPendingPartnerData(null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final Fragment current = currentFragment();

        if (current instanceof BackNavigationSupport) {
            final BackNavigationSupport backNavigationSupport = (BackNavigationSupport) current;

            // A fragment that forbids Back swallows it, and one that handles Back itself stops the
            // default; otherwise the back stack pops or the activity finishes.
            if (!backNavigationSupport.isBackNavigationAllowed() || backNavigationSupport.handleBackNavigation()) {
                return;
            }
        }

        super.onBackPressed();
    }

    private Fragment currentFragment() {
        // The container's fragment drives form visibility and Back handling; null means the form
        // is showing.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Fragments with a back stack name go back to the previous screen; partner screens
     * (backStackName null) replace everything.
     */
    private void showFragment(Fragment fragment, String backStackName) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment);

        if (backStackName != null) {
            // Named entries let popBackStack(name, INCLUSIVE) remove this screen and everything
            // above it.
            transaction.addToBackStack(backStackName);
        }

        // Runs after any back stack pops already asked for.
        transaction.commitAllowingStateLoss();
        // commitAllowingStateLoss does not throw after state has been saved; executing at once
        // lets currentFragment and the visibility update below see the new screen.
        fragmentManager.executePendingTransactions();
        updateFormVisibility();
    }

    private void updateFormVisibility() {
        // GONE takes the form out of the layout while any fragment fills the container.
        loginForm.setVisibility(currentFragment() == null ? View.VISIBLE : View.GONE);
    }

    private void showPartnerLogin() {
        // Stored credentials decide whether the partner flow can skip the form.
        final boolean loggedIn = CredentialManager.getInstance(this).hasCredentials();

        if (partnerData.getPartnerType() == PartnerType.Unknown) {
            // With no back stack name, the failure screen replaces the form and Back cannot return
            // to it.
            showFragment(PartnerLoginFailedFragment.newInstance(PartnerLoginFailedFragment.Failure.PartnerUnknown, partnerData), null);
        } else if (loggedIn && !partnerData.isUserLoginRequired()) {
            // E.g. stored credentials and no user login required go straight to the partner
            // process; stored credentials with a required login fall through to the form.
            showFragment(PartnerLoginProcessFragment.newInstance(partnerData), null);
        }
        // Otherwise the user logs in with the form first.
    }

    private void loginButtonPressed() {
        // The username is trimmed and the password kept as typed, matching the button-enable rule.
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString();

        // Guards the keyboard Done path, which reaches here even while the button is disabled.
        if (Utility.isEmpty(username) || Utility.isEmpty(password)) {
            return;
        }

        UiUtility.hideSoftInput(getCurrentFocus());
        errorMessage.setVisibility(View.GONE);
        // The busy state ends in showFormError, in cancelSelection, or in the partner branch of
        // loginSucceeded.
        setFormBusy(true);

        // The result comes back later through loginComplete.
        LoginManager.getInstance().login(new Credentials(username, password), false);
    }

    private void setFormBusy(boolean busy) {
        loginButton.setEnabled(!busy);
        loginProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void showFormError(int messageId) {
        setFormBusy(false);
        errorMessage.setText(messageId);
        errorMessage.setVisibility(View.VISIBLE);
    }

    private void loginSucceeded() {
        // A late result after the activity started finishing is ignored, so the next screen is not
        // started twice.
        if (isFinishing()) {
            return;
        }

        Utility.Log.d(TAG, "login succeeded");

        if (isPartnerLogin()) {
            // Clearing the flag lets showPartnerLogin go on to the partner process, since the user
            // has now logged in.
            partnerData.setUserLoginRequired(false);
            // Pops every named screen, such as mobile ID or account choice, so the partner screen
            // replaces an emptied container.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setFormBusy(false);
            showPartnerLogin();
            return;
        }

        // RESULT_OK reaches a caller that started this screen for a result.
        setResult(RESULT_OK);

        if (returnIntent != null) {
            startActivity(returnIntent);
        } else {
            // CLEAR_TOP brings an existing home activity forward and closes the ones above it,
            // instead of stacking a new one.
            startActivity(IntentHelper.newHomeIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        finish();
    }

    // LoginManager.LoginListener

    @Override
    public void loginComplete(LoginResult result, Credentials credentials) {
        Utility.Log.d(TAG, "loginComplete: " + result);

        if (result == LoginResult.LoginOk) {
            loginSucceeded();
            return;
        }

        // A failing mobile login is reported through failed().
        if (mobileLoginOperation != null) {
            return;
        }

        // The account choice of an Elisa ID login may be showing.
        getSupportFragmentManager().popBackStack(ACCOUNT_SELECTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Wrong credentials get their own message; every other non-OK result is shown as a server
        // connection error.
        showFormError(result == LoginResult.IncorrectCredentials
                ? R.string.login_error_text_credentials
                : R.string.popup_error_error_in_server_connection);
    }

    // ListPicker

    @Override
    public void options(List<PrivirelCredential> options, ListPickerCallback listPickerCallback) {
        // Kept for select and cancelSelection, which pass the user's choice on to it.
        pickerCallback = listPickerCallback;

        if (mobileLoginOperation != null) {
            // During a mobile login the flow screen is popped first, so Back from the account
            // choice returns to the phone number screen, not to the flow.
            getSupportFragmentManager().popBackStack(MOBILE_FLOW, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        showFragment(PrivirelAccountSelectionFragment.newInstance(options), ACCOUNT_SELECTION);
    }

    // AccountLoginFragmentBase.Listener

    @Override
    public void select(PrivirelCredential credential) {
        if (pickerCallback != null) {
            // A null callback means no choice is pending, so a stray selection is dropped.
            pickerCallback.select(credential);
        }
    }

    @Override
    public void cancelSelection() {
        if (pickerCallback != null) {
            pickerCallback.cancelSelection();
            // Cleared so a second cancel does not reach the same callback.
            pickerCallback = null;
        }

        // Re-enables the form even when no callback was pending.
        setFormBusy(false);
    }

    @Override
    public void userSelection(int viewId) {
        if (viewId == R.id.regs_account_selection_order_button) {
            ActivityUtil.registerAndOpenDefaultPurchase(this);
        }
    }

    @Override
    public void loginMobile(String phoneNumber) {
        // Any earlier operation is completed first, so only one mobile login runs at a time.
        endMobileLogin();

        // The phone number is the only credential; the type marks it as mobile ID.
        final Credentials credentials = new Credentials(phoneNumber, null, null, Credentials.CredentialsType.MobileId, null);

        mobileLoginOperation = LoginManager.getInstance().mobileLogin(credentials);
        mobileLoginOperation.setLoginOperationListener(this);
        // The listener is set before login(), so callbacks made during that call already reach
        // this activity.
        mobileLoginOperation.login();
    }

    @Override
    public void setSpamPreventionCode(String spamPreventionCode) {
        // Ignored when no mobile login is running, e.g. after it was cancelled.
        if (mobileLoginOperation == null) {
            return;
        }

        // Resets the failure latch, so failures of the retried login are shown again.
        mobileLoginFailed = false;
        mobileLoginOperation.setSpamPreventionCode(spamPreventionCode);
        mobileLoginOperation.login();
    }

    @Override
    public void cancelMobileLogin() {
        endMobileLogin();
        // Pops the flow screen and anything above it, which returns to the phone number screen.
        getSupportFragmentManager().popBackStack(MOBILE_FLOW, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void endMobileLogin() {
        if (mobileLoginOperation != null) {
            // Detached before completing, so no further callbacks arrive here.
            mobileLoginOperation.setLoginOperationListener(null);
            LoginManager.getInstance().completeMobileLoginOperation(mobileLoginOperation);
            mobileLoginOperation = null;
        }

        // Both flags are reset even without an operation, so the next login starts with no failure
        // and no pending resume.
        mobileLoginFailed = false;
        mobileLoginPaused = false;
    }

    /**
     * Shows the mobile ID flow screen in the given mode, reusing the one on screen.
     */
    private MobileIdAuthenticationFlowFragment showMobileFlow(MobileIdAuthenticationFlowFragment.Mode mode) {
        final Fragment current = currentFragment();

        // A flow fragment without a view, not yet created or already torn down, is not reused; a
        // new one is pushed instead.
        if (current instanceof MobileIdAuthenticationFlowFragment && current.getView() != null) {
            final MobileIdAuthenticationFlowFragment flowFragment = (MobileIdAuthenticationFlowFragment) current;
            flowFragment.setMode(mode);
            return flowFragment;
        }

        final MobileIdAuthenticationFlowFragment flowFragment = MobileIdAuthenticationFlowFragment.newInstance(mode);
        // Named MOBILE_FLOW so that cancelMobileLogin and options() can pop it.
        showFragment(flowFragment, MOBILE_FLOW);
        return flowFragment;
    }

    // MobileLoginOperation.LoginOperationListener

    @Override
    public void inputError(MobileLoginOperation.ErrorCode code) {
        // Marks the attempt failed, so failed() ignores it and onPause no longer pauses the
        // operation.
        mobileLoginFailed = true;
        showMobileError(code);
    }

    @Override
    public void spamPreventionCodeRequired() {
        showMobileFlow(MobileIdAuthenticationFlowFragment.Mode.SpamPreventionCodeInput);
    }

    @Override
    public void startedPolling(String eventId) {
        // The event id goes to whichever flow fragment is now showing, reused or new.
        showMobileFlow(MobileIdAuthenticationFlowFragment.Mode.AuthenticationPolling).setEventId(eventId);
    }

    @Override
    public void pollingFinished() {
        // Only logged; the outcome follows through success or failed.
        Utility.Log.d(TAG, "mobile ID authentication confirmed");
    }

    @Override
    public void success(Authentication authentication) {
        // LoginManager has already reported LoginOk to loginComplete.
        endMobileLogin();
    }

    @Override
    public void failed(MobileLoginOperation.ErrorCode code) {
        // Only the first failure of an attempt is handled; setSpamPreventionCode and
        // endMobileLogin reset the latch.
        if (mobileLoginFailed) {
            return;
        }

        mobileLoginFailed = true;

        switch (code) {
            // A cancel ends the operation without showing any error.
            case Cancelled -> endMobileLogin();
            // A missing certificate gets its own flow screen mode rather than an error message.
            case NoMobileCertificate -> showMobileFlow(MobileIdAuthenticationFlowFragment.Mode.NoCertificateError);
            default -> showMobileError(code);
        }
    }

    /**
     * The mobile login screen on show displays the error; any other screen (the account choice)
     * ends the mobile login and goes back to the phone number.
     */
    private void showMobileError(MobileLoginOperation.ErrorCode code) {
        final Fragment current = currentFragment();

        // Needs a fragment that can show mobile errors and still has its view; otherwise the
        // fallback below runs.
        if (current instanceof MobileLoginError && current.getView() != null) {
            ((MobileLoginError) current).handleError(code);
        } else {
            endMobileLogin();
            // Pops the account choice in case it is showing, which leaves the earlier screens, and
            // reports a generic connection error.
            getSupportFragmentManager().popBackStack(ACCOUNT_SELECTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Toast.makeText(this, R.string.popup_error_error_in_server_connection, Toast.LENGTH_LONG).show();
        }
    }
}
