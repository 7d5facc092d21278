/*
 * Hosts the registration flow and decides which screen to show: the result screen once strong
 * identification has finished, the registration form while no credentials exist, and the
 * identification screen while the user is not strongly authenticated and it is not skipped.
 * Otherwise it closes. Child fragments report back through registrationFinished, tunnistusFinished
 * and tunnistusResultFinished, and each of these goes through chooseView or straight to finishing.
 * The finished flag and the identification status are kept across recreation, and the status is
 * passed to each fragment as an argument.
 */
package com.welvofen.privirel.ng.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.CredentialManager;
import privirel.ng.mediamorph.data.StrongIdentificationResult;

public class RegistrationActivity extends AppCompatActivity {
    private Intent returnIntent = null;
    private boolean tunnistusFinished = false;
    private StrongIdentificationResult.Status tunnistusStatus = null;
    private boolean skipTunnistus;
    private boolean noDescription;

    /**
     * Checks run in priority order, so a finished identification always leads to the result
     * screen, whatever the credential state is.
     */
    private void chooseView() {
        if (tunnistusFinished) {
            showTunnistusResultFragment();
        } else if (shouldShowRegistration()) {
            showRegistrationFragment();
        } else if (shouldShowTunnistus()) {
            showTunnistusFragment();
        } else {
            finishRegistrationActivity();
        }
    }

    /**
     * The activity reports RESULT_OK only for an OK status. Any other outcome, or a null status,
     * finishes with the default result.
     */
    private void finishRegistrationActivity() {
        if (tunnistusStatus == StrongIdentificationResult.Status.OK) {
            setResult(RESULT_OK);
        }
        finish();

        // The return intent is started only after a successful identification. It is launched from
        // this activity even though finish() has already been called.
        if (returnIntent != null && tunnistusStatus != null && tunnistusStatus == StrongIdentificationResult.Status.OK) {
            startActivity(returnIntent);
        }
    }

    private boolean shouldShowRegistration() {
        return !CredentialManager.getInstance(this).hasCredentials();
    }

    private boolean shouldShowTunnistus() {
        // The skip_tunnistus extra overrides the authentication check, so a user who is not
        // strongly authenticated can still get past this step.
        return !CredentialManager.getInstance(this).isStronglyAuthenticated() && !skipTunnistus;
    }

    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // If a fragment with this tag is already attached, for example one restored by the
        // fragment manager after recreation, the new instance is dropped instead of stacking a
        // duplicate.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            Bundle args = new Bundle();
            // Every fragment receives the current identification status and the no_desc flag, read
            // from the "status" and "no_desc" keys.
            args.putSerializable("status", tunnistusStatus);
            args.putBoolean("no_desc", noDescription);

            fragment.setArguments(args);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, tag);
            transaction.commit();
        }
    }

    private void showRegistrationFragment() {
        showFragment(new RegistrationFragment(), "registration");
    }

    private void showTunnistusFragment() {
        showFragment(new TunnistusFragment(), "tunnistus");
    }

    private void showTunnistusResultFragment() {
        showFragment(new TunnistusResultFragment(), "tunnistus_result");
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The override configuration is adjusted by AppUtility using the base context before it is
        // applied.
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app's current locale, so resources in this activity
        // follow the app language setting.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_fragment_container);

        // The finished flag and the status survive recreation, so after a restore the result
        // screen and the finish still see the identification outcome.
        if (savedInstanceState != null) {
            tunnistusFinished = savedInstanceState.getBoolean("tunnistus_finished", false);
            tunnistusStatus = (StrongIdentificationResult.Status) savedInstanceState.getSerializable("tunnistus_status");
        }

        // The extras are read again on every create, so they are always taken from the launching
        // intent, not from saved state.
        returnIntent = getIntent().getParcelableExtra("return_intent");
        skipTunnistus = getIntent().getBooleanExtra("skip_tunnistus", false);
        noDescription = getIntent().getBooleanExtra("no_desc", false);

        // When the activity is recreated, the fragment already shown is kept, because showFragment
        // skips tags that are already present.
        chooseView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("tunnistus_finished", tunnistusFinished);
        outState.putSerializable("tunnistus_status", tunnistusStatus);
    }

    public void registrationFinished() {
        chooseView();
    }

    /**
     * This records the outcome before chooseView runs, so the flow moves on to the result screen.
     */
    public void tunnistusFinished(StrongIdentificationResult.Status status) {
        this.tunnistusFinished = true;
        this.tunnistusStatus = status;

        // The authenticator and account info are refreshed so the rest of the app sees the new
        // identification state.
        PrivirelApplication.getInstance().getAuthenticator().forceRefresh();
        PrivirelApplication.getInstance().updateAccountInfo();

        chooseView();
    }

    public void tunnistusResultFinished() {
        finishRegistrationActivity();
    }
}
