/*
 * Registration form. It loads the registration consent templates and shows one row per template.
 * Mandatory rows count as agreed at once, while optional rows are agreed only through their
 * checkbox. Each field is validated as it is edited. On submit, the fragment registers the user
 * and then logs in with the same username and password. After a successful login it posts the
 * agreed consents and tells RegistrationActivity that registration is done, whether or not that
 * post succeeds. The form stays hidden behind the loading indicator until templates are known, and
 * a failed fetch counts as an empty list. Subscriptions are cleared in onStop, and a fetch that
 * was cut off is restarted in onStart.
 */
package com.welvofen.privirel.ng.ui.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.util.Supplier;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.ng.data.Credentials;
import privirel.ng.data.RegisterUserInfo;
import privirel.ng.data.consents.ConsentRequest;
import privirel.ng.data.consents.ConsentTemplate;
import privirel.ng.data.consents.ConsentTemplateGrant;
import privirel.ng.data.consents.ConsentType;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.data.RegisterError;

public class RegistrationFragment extends RegistrationBaseFragment implements LoginManager.LoginListener {
    /**
     * Bundle key under which the fetched templates survive recreation.
     */
    private static String KEY_CONSENT_TEMPLATES = "consent_templates";

    private Group registrationGroup;
    private ProgressBar registrationProgressIndicator;

    private TextInputLayout firstNameLayout, lastNameLayout, emailLayout, usernameLayout, passwordLayout,
            passwordRepeatLayout;
    private TextInputEditText firstName, lastName, email, username, password, passwordRepeat;

    private CheckBox registrationAgreementCheckBox;
    private TextView registrationError, tosSvodLink, tosPrivacyLink;

    private LinearLayout consentLayout;

    private IconButton registerButton;

    private List<ConsentTemplate> consentTemplates;

    /**
     * Set when the screen stops before the templates have arrived, so they are requested again on
     * the next start.
     */
    private boolean templatesNeedReload = false;

    /**
     * Filled while the consent rows are built and changed by the optional checkboxes.
     * loginComplete reads it to build the consent grants.
     */
    private List<ConsentTemplate> agreedConsentTemplates = new ArrayList<>();

    /**
     * Appends one row per template to consentLayout, without removing rows that are already there.
     */
    private void createConsentTemplateLayout(List<ConsentTemplate> templates) {
        LayoutInflater inflater = LayoutInflater.from(consentLayout.getContext());

        for (ConsentTemplate t : templates) {
            View v;

            if (ConsentTemplate.CONSENT_TEMPLATE_TYPE_OPTIONAL.equals(t.getType())) {
                v = inflater.inflate(R.layout.optional_consent_item, consentLayout, false);

                CheckBox checkBox = v.findViewById(R.id.agreement_checkbox);
                // Each inflated row carries the same checkbox id, so each checkbox is given the
                // current child count instead. For example, the third row gets id 2, which keeps
                // checkbox state from clashing when view state is restored.
                checkBox.setId(consentLayout.getChildCount());
                checkBox.setTag(t);
                // The template is read back from the tag instead of the loop variable, so the
                // listener works from the view alone.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    ConsentTemplate tag = (ConsentTemplate) buttonView.getTag();
                    if (isChecked) {
                        agreedConsentTemplates.add(tag);
                    } else {
                        agreedConsentTemplates.remove(tag);
                    }
                });


            } else {
                v = inflater.inflate(R.layout.mandatory_consent_item, consentLayout, false);

                // Mandatory templates have no checkbox, so they are counted as agreed as soon as
                // they are shown.
                agreedConsentTemplates.add(t);
            }
            TextView title = v.findViewById(R.id.title);
            TextView description = v.findViewById(R.id.description);

            title.setText(t.getHeading());
            description.setText(t.getLabel());

            consentLayout.addView(v);
        }
    }

    private void handleRegistration() {
        // The button is normally disabled while data is invalid, but the checks run again here
        // before anything is sent.
        if (!isUserDataValid()) {
            return;
        }

        // The button stays disabled during the request so it cannot be submitted twice. Only the
        // error path enables it again.
        registerButton.setEnabled(false);
        registrationProgressIndicator.setVisibility(View.VISIBLE);
        registrationError.setVisibility(View.INVISIBLE);

        RegisterUserInfo info = new RegisterUserInfo(email.getText().toString(), firstName.getText().toString(),
                lastName.getText().toString(), password.getText().toString(), username.getText().toString());

        // Results are handled on the main thread because both callbacks change views.
        disposables.add(PrivirelApplication.getInstance().getUserAccountApi().registerUser(info)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            // The credentials come from the fields as they read now. The listener
                            // is added before login so that loginComplete receives this result.
                            LoginManager lm = LoginManager.getInstance();
                            Credentials credentials = new Credentials(username.getText().toString(), password.getText().toString());

                            lm.addLoginListener(this);

                            lm.login(credentials, true);
                        },
                        throwable -> {
                            // On failure the form is made usable again and the general error view
                            // is shown. Only a username-unavailable error also puts a message on
                            // the username field.
                            registerButton.setEnabled(true);
                            registrationProgressIndicator.setVisibility(View.GONE);
                            registrationError.setVisibility(View.VISIBLE);

                            RegisterError registerError = RegisterError.parseThrowable(throwable);
                            if (registerError != null && RegisterError.USERNAME_UNAVAILABLE_TYPE.equals(registerError.getType())) {
                                // An empty suggested name gives the plain unavailable message. A
                                // suggestion such as "anna2" is put into the message text instead.
                                usernameLayout.setError(TextUtils.isEmpty(registerError.getSuggestedUsername())
                                        ? getString(R.string.register_username_unavailable)
                                        : getString(R.string.register_username_unavailable_suggestion, registerError.getSuggestedUsername()));
                            }
                        }));
    }

    private Boolean isEmailValid() {
        return Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches();
    }

    private Boolean isFirstNameValid() {
        return !TextUtils.isEmpty(firstName.getText().toString().trim());
    }

    private Boolean isLastNameValid() {
        return !TextUtils.isEmpty(lastName.getText().toString().trim());
    }

    private Boolean isPasswordRepeatValid() {
        // The two values are compared exactly, with no trimming, so a trailing space makes them
        // differ.
        return password.getText().toString().equals(passwordRepeat.getText().toString());
    }

    private Boolean isPasswordValid() {
        // Only the length is checked: "abc12" with 5 characters fails, and "abc123" passes.
        return password.getText().toString().length() >= 6;
    }

    private boolean isUserDataValid() {
        // All field checks and the agreement checkbox must pass. Evaluation stops at the first
        // check that fails.
        return isFirstNameValid() &&
                isLastNameValid() &&
                isEmailValid() &&
                isUsernameValid() &&
                isPasswordValid() &&
                isPasswordRepeatValid() &&
                registrationAgreementCheckBox.isChecked();
    }

    private Boolean isUsernameValid() {
        return !TextUtils.isEmpty(username.getText().toString().trim());
    }

    private void updateConsentTemplates() {
        // The reload flag is cleared here because this call either starts a fetch or uses
        // templates that are already loaded.
        templatesNeedReload = false;
        if (consentTemplates == null) {
            // This shows the loading indicator while the fetch runs, because consentTemplates is
            // still null.
            updateGroupVisibilities();

            UserAccountAPI userAccountAPI = PrivirelApplication.getInstance().getUserAccountApi();

            disposables.add(userAccountAPI.getConsentTemplates(ConsentType.registration)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(t -> {
                        consentTemplates = t;

                        createConsentTemplateLayout(consentTemplates);

                        updateGroupVisibilities();
                    }, throwable -> {
                        // A failed fetch is treated as having no templates, so the form still
                        // appears, just without consent rows.
                        consentTemplates = Collections.emptyList();

                        createConsentTemplateLayout(consentTemplates);

                        updateGroupVisibilities();
                    }));
        } else {
            // Templates restored from saved state are used as they are, with no network request.
            createConsentTemplateLayout(consentTemplates);

            updateGroupVisibilities();
        }
    }

    private void updateRegisterButton() {
        registerButton.setEnabled(isUserDataValid());
    }

    @Override
    public void loginComplete(LoginManager.LoginListener.LoginResult loginResult, Credentials credentials) {
        LoginManager lm = LoginManager.getInstance();
        // The listener is removed first so that later logins elsewhere do not call back into this
        // fragment.
        lm.removeLoginListener(this);

        if (loginResult == LoginResult.LoginOk) {
            ConsentRequest consentRequest = new ConsentRequest();

            List<ConsentTemplateGrant> templateGrants = new ArrayList<>();

            for (ConsentTemplate t : agreedConsentTemplates) {
                // Mandatory templates are granted as "ALLOWED_CONTRACT", and agreed optional
                // templates as "ALLOWED_CONSENT".
                String grant = ConsentTemplate.CONSENT_TEMPLATE_TYPE_MANDATORY.equals(t.getType()) ? "ALLOWED_CONTRACT" : "ALLOWED_CONSENT";
                templateGrants.add(ConsentTemplateGrant.from(t, grant));
            }

            consentRequest.setTemplateGrants(templateGrants);
            consentRequest.setLang(PrivirelApplication.getLocale().getLanguage());

            // Registration is reported as finished whether or not posting the consents succeeds,
            // so a consent error does not block the flow.
            disposables.add(PrivirelApplication.getInstance().getUserAccountApi()
                    .postConsents(ConsentType.registration, consentRequest)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> ((RegistrationActivity)requireActivity()).registrationFinished(),
                            throwable -> ((RegistrationActivity)requireActivity()).registrationFinished()));

        } else {
            // If login fails after a successful registration, the user is sent to the home screen
            // instead of continuing the flow.
            startActivity(IntentHelper.newHomeIntent(requireContext()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.registration, container, false);

        firstNameLayout = root.findViewById(R.id.first_name_layout);
        firstName = root.findViewById(R.id.first_name);

        lastNameLayout = root.findViewById(R.id.last_name_layout);
        lastName = root.findViewById(R.id.last_name);

        emailLayout = root.findViewById(R.id.email_layout);
        email = root.findViewById(R.id.email);

        usernameLayout = root.findViewById(R.id.username_layout);
        username = root.findViewById(R.id.username);

        passwordLayout = root.findViewById(R.id.password_layout);
        password = root.findViewById(R.id.password);

        passwordRepeatLayout = root.findViewById(R.id.password_repeat_layout);
        passwordRepeat = root.findViewById(R.id.password_repeat);

        consentLayout = root.findViewById(R.id.consent_layout);

        tosSvodLink = root.findViewById(R.id.registration_agreement_tos_svod_link);
        tosPrivacyLink = root.findViewById(R.id.registration_agreement_tos_privacy_link);
        registrationAgreementCheckBox = root.findViewById(R.id.registration_agreement_checkbox);

        registrationError = root.findViewById(R.id.registration_error);
        registerButton = root.findViewById(R.id.register_button);

        registrationGroup = root.findViewById(R.id.registration_group);
        registrationProgressIndicator = root.findViewById(R.id.registration_progress_indicator);
        loadingIndicator = root.findViewById(R.id.loading_indicator);

        tosSvodLink.setOnClickListener(v -> ActivityUtil.openUrlToBrowser(requireContext(), getString(R.string.PRIVIREL_TOS_SVOD)));
        tosPrivacyLink.setOnClickListener(v -> ActivityUtil.openUrlToBrowser(requireContext(), getString(R.string.PRIVIREL_PRIVACY)));

        firstName.addTextChangedListener(new RegistrationTextWatcher(this::isFirstNameValid, firstNameLayout, getString(R.string.register_required_info)));
        lastName.addTextChangedListener(new RegistrationTextWatcher(this::isLastNameValid, lastNameLayout, getString(R.string.register_required_info)));
        email.addTextChangedListener(new RegistrationTextWatcher(this::isEmailValid, emailLayout, getString(R.string.register_check_email)));
        username.addTextChangedListener(new RegistrationTextWatcher(this::isUsernameValid, usernameLayout, getString(R.string.register_required_info)));
        password.addTextChangedListener(new RegistrationTextWatcher(this::isPasswordValid, passwordLayout, getString(R.string.register_too_short_password)));
        passwordRepeat.addTextChangedListener(new RegistrationTextWatcher(this::isPasswordRepeatValid, passwordRepeatLayout, getString(R.string.register_passwords_not_matching)));

        getArguments();

        // Prefill the username from the email once the email field loses focus
        email.setOnFocusChangeListener((v, hasFocus) -> {
            // The username is filled only while its field is empty, so a name the user typed is
            // never overwritten.
            if (!hasFocus && username.getText().toString().isEmpty()) {
                username.setText(email.getText());
            }
        });

        // The agreement checkbox has no text watcher, so it re-checks the button state itself.
        registrationAgreementCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateRegisterButton());

        registerButton.setOnClickListener(v -> handleRegistration());

        if (savedInstanceState != null) {
            // When templates are restored here, updateConsentTemplates rebuilds the rows without
            // fetching them again.
            consentTemplates = savedInstanceState.getParcelableArrayList(KEY_CONSENT_TEMPLATES);
        }

        updateConsentTemplates();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        PrivirelAnalytics.INSTANCE.logScreenView("registration-view");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an ArrayList can be stored. The empty list from a failed fetch is not an ArrayList
        // and is not saved, so it is fetched again after recreation.
        if (consentTemplates instanceof ArrayList) {
            outState.putParcelableArrayList(KEY_CONSENT_TEMPLATES, (ArrayList) consentTemplates);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (templatesNeedReload) {
            updateConsentTemplates();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // If templates have not arrived, clearing the disposables below cancels the fetch, so the
        // flag makes onStart request them again. clear() keeps the composite usable for later
        // subscriptions.
        templatesNeedReload = consentTemplates == null;

        disposables.clear();
    }

    protected void updateGroupVisibilities() {
        // A null list means templates are still loading, so the form is hidden and only the
        // indicator is shown.
        if (consentTemplates != null) {
            loadingIndicator.setVisibility(View.GONE);
            registrationGroup.setVisibility(View.VISIBLE);
        } else {
            loadingIndicator.setVisibility(View.VISIBLE);
            registrationGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Attached to one field each. After every edit it sets or clears that field's error with its
     * validator, then re-checks the register button.
     */
    private class RegistrationTextWatcher implements TextWatcher {
        private Supplier validator;
        private TextInputLayout errorLayout;
        private String errorText;

        RegistrationTextWatcher(Supplier validator, TextInputLayout errorLayout, String errorText) {
            this.validator = validator;
            this.errorLayout = errorLayout;
            this.errorText = errorText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The raw Supplier result is cast to Boolean. A validator that returns false shows
            // this watcher's error text, and true clears it.
            errorLayout.setError((Boolean) validator.get() ? null : errorText);

            updateRegisterButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
