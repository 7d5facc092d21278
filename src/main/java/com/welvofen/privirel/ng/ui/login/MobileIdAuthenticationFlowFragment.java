/*
 * Shows one of four mobile-ID authentication screens inside a single content container, picked by
 * Mode: spam-prevention code entry, polling with the event id, a polling error view and a
 * no-certificate view. setMode rebuilds the container only when the mode changes, and each builder
 * points the base class's shared view fields (progress, error text, login button, text field) at
 * the new layout or sets them to null. The mode is read in onCreateView from saved state or,
 * failing that, from the arguments set by newInstance, and it is written back in
 * onSaveInstanceState under the same "mode" key. Button clicks, back navigation and a submitted
 * code are handed to the listener, and polling errors can switch the screen to the error view.
 */
package com.welvofen.privirel.ng.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.IconButton;

import privirel.model.Utility;

public class MobileIdAuthenticationFlowFragment extends MobileLoginFragmentBase implements
        View.OnClickListener {
    private static final String TAG = MobileIdAuthenticationFlowFragment.class.getSimpleName();
    /**
     * Kept so that setMode, which can run long after onCreateView, can still inflate a new screen.
     */
    private LayoutInflater inflater;

    /**
     * Uninitialized has no case in setMode, so switching to it records the mode but builds no
     * view.
     */
    public enum Mode {
        Uninitialized,
        SpamPreventionCodeInput,
        AuthenticationPolling,
        AuthenticationPollingError,
        NoCertificateError
    }

    private Mode mode;
    private ViewGroup contentGroup;

    // Authentication polling
    private TextView eventIdText;
    /**
     * Stored apart from the text view so that an id set before the polling screen exists still
     * appears once that screen is built.
     */
    private String eventId;

    // Cancel button
    private IconButton cancelButton;

    private void createAuthenticationPollingView(LayoutInflater inflater, ViewGroup contentGroup) {
        // The old screen is cleared first, and inflate with a root attaches the layout and returns
        // that root, so the findViewById calls below search only the freshly inflated content.
        contentGroup.removeAllViews();
        View view = inflater.inflate(R.layout.regs_account_mobile_polling, contentGroup);

        loginProgress = view.findViewById(R.id.regs_login_progress);
        errorMessage = view.findViewById(R.id.regs_login_error_message);
        // This screen has no login button; the null matters because handleError only re-enables
        // the button when it is non-null.
        loginButton = null;
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        firstTextEditField = null;

        eventIdText = view.findViewById(R.id.event_id_text);
        eventIdText.setText(eventId);
    }

    private void createLoginErrorView(LayoutInflater inflater, ViewGroup contentGroup) {
        contentGroup.removeAllViews();
        View view =
                inflater.inflate(R.layout.regs_account_mobile_login_failed, contentGroup);

        errorMessage = null;
        loginButton = null;
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        firstTextEditField = null;
        eventIdText = null;
    }

    private void createNoCertificateErrorView(LayoutInflater inflater, ViewGroup contentGroup) {
        contentGroup.removeAllViews();
        View view =
                inflater.inflate(R.layout.regs_account_mobile_no_certificate, contentGroup);

        errorMessage = null;
        loginButton = null;
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        // Both the take-into-use control and the certificate logo lead to the same registration
        // page through onClick.
        view.findViewById(R.id.regs_mobile_take_certificate_into_use)
                .setOnClickListener(this);
        view.findViewById(R.id.regs_mobile_certificate_logo).setOnClickListener(this);

        firstTextEditField = null;
        eventIdText = null;
    }

    private void createSpamPreventionInputView(LayoutInflater inflater, ViewGroup contentGroup) {
        contentGroup.removeAllViews();
        View view =
                inflater.inflate(R.layout.regs_account_mobile_spam_prevention, contentGroup);

        loginProgress = view.findViewById(R.id.regs_login_progress);
        errorMessage = view.findViewById(R.id.regs_login_error_message);
        loginButton = view.findViewById(R.id.regs_login_button);
        loginButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        firstTextEditField = view.findViewById(R.id.regs_mobile_spam_prevention_code);
        // Must run after firstTextEditField is assigned, because it attaches the Done and
        // text-change listeners to that field.
        initializeTextWatcher();
    }

    private void loginButtonPressed() {
        // The code is trimmed, so an input of "  " becomes "" and the method returns without
        // disabling the button or showing progress.
        String spamPreventionCode = firstTextEditField.getText().toString().trim();
        if (Utility.isEmpty(spamPreventionCode)) {
            return;
        }

        UiUtility.hideSoftInput(getActivity().getCurrentFocus());
        // The button stays disabled and the progress visible until handleError re-enables the
        // button and hides the progress.
        loginButton.setEnabled(false);
        loginProgress.setVisibility(View.VISIBLE);
        listener.setSpamPreventionCode(spamPreventionCode);
    }

    /**
     * The mode goes into the arguments under "mode", the same key onSaveInstanceState writes, so
     * onCreateView reads the key the same way from either bundle.
     */
    public static MobileIdAuthenticationFlowFragment newInstance(
            Mode mode) {
        MobileIdAuthenticationFlowFragment fragment = new MobileIdAuthenticationFlowFragment();

        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        fragment.setArguments(args);

        return fragment;
    }

    private void openCertificateRegistrationPage() {
        AppUtility.openUrlToWebView(getContext(), R.string.REGISTER_MOBILE_CERTIFICATE_URL);
    }

    private void sendScreenName() {
        String screenName = null;

        // NoCertificateError and Uninitialized have no case, so screenName stays null and no
        // screen view is logged for them.
        switch (mode) {
            case SpamPreventionCodeInput -> screenName = "mobile-id-spam-prevention-code-view";

            case AuthenticationPolling, AuthenticationPollingError ->
                    screenName = "mobile-id-authentication-polling-view";
        }

        if (screenName != null) {
            PrivirelAnalytics.INSTANCE.logScreenView(screenName);
        }
    }

    @Override
    public boolean handleBackNavigation() {
        Utility.Log.v(TAG, "handleBackNavigation");

        // Back is always consumed; it cancels the whole mobile login instead of letting the
        // default navigation run.
        listener.cancelMobileLogin();

        return true;
    }

    @Override
    protected void onAfterTextChanged(Editable editable) {
        // Enabled only when the trimmed text is non-empty, e.g. " 12 " enables it and "   "
        // disables it.
        loginButton.setEnabled(firstTextEditField.getText().toString().trim().length() > 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.regs_login_button -> loginButtonPressed();

            case R.id.cancel_button -> {
                Utility.Log.v(TAG, "Cancel-button clicked");
                listener.cancelMobileLogin();
            }

            case R.id.regs_mobile_certificate_logo,
                    R.id.regs_mobile_take_certificate_into_use ->
                    openCertificateRegistrationPage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.regs_account_login_background, container, false);
        contentGroup = view.findViewById(R.id.content);

        Bundle initialArgs = getArguments();
        // Saved state wins when it holds "mode"; otherwise the arguments are used. The inflater
        // and contentGroup are assigned above because setMode inflates into them.
        setMode((Mode) (savedInstanceState != null && savedInstanceState.containsKey("mode") ? savedInstanceState : initialArgs).getSerializable("mode"));

        return view;
    }

    @Override
    protected boolean onError(MobileLoginOperation.ErrorCode errorCode) {
        // Only a timeout or a generic error during polling is treated as handled. For example,
        // PollingTimeout in AuthenticationPolling switches to the error view and returns true,
        // while the same code in SpamPreventionCodeInput returns false.
        boolean errorHandled =
                mode == Mode.AuthenticationPolling &&
                        (errorCode == MobileLoginOperation.ErrorCode.PollingTimeout ||
                                errorCode == MobileLoginOperation.ErrorCode.GenericError);

        if (errorHandled) {
            setMode(Mode.AuthenticationPollingError);
        }

        return errorHandled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the fragment logs the screen view again.
        sendScreenName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("mode", mode);
    }

    @Override
    protected boolean onTextEditActionDone() {
        loginButtonPressed();
        return true;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;

        // eventIdText is non-null only after the polling screen has been built, because the other
        // builders null it.
        if (eventIdText != null) {
            eventIdText.setText(eventId);
        }
    }

    public void setMode(Mode mode) {
        // Setting the current mode again does nothing, so the visible screen and anything typed
        // into it are left as they are.
        if (this.mode != mode) {
            this.mode = mode;

            switch (mode) {
                case SpamPreventionCodeInput ->
                        createSpamPreventionInputView(inflater, contentGroup);

                case AuthenticationPolling ->
                        createAuthenticationPollingView(inflater, contentGroup);

                case AuthenticationPollingError ->
                        createLoginErrorView(
                                inflater,
                                contentGroup);

                case NoCertificateError ->
                        createNoCertificateErrorView(inflater, contentGroup);
            }
        }
    }
}
