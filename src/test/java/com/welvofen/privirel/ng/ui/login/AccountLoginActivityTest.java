/*
 * Drives AccountLoginActivity against StandIn for three cases: a correct password, a wrong one,
 * and a mobile ID login paused while it polls. For the password cases, logIn starts the app,
 * follows the intent from the home tab's login button and submits the form. The first two tests
 * then read the outcome from CredentialManager and the screen. Robolectric only records started
 * activities, so each recorded intent is built into an activity by hand.
 */
package com.welvofen.privirel.ng.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.welvofen.privirel.ui.PrivirelApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.restapi.PrivirelEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {
    /**
     * Held so the successful test can destroy the first home before building the one that login
     * starts; it stays null in the mobile test, which bypasses logIn.
     */
    private ActivityController<MainActivity> home;

    /** Starts the app, taps the home tab's login prompt and fills in the login form that opens. */
    private AccountLoginActivity logIn(String username, String password) throws Exception {
        // Selected before the app starts, so login talks to StandIn; the STANDIN environment is
        // asserted after success.
        StandIn.select();
        home = PrivirelApplicationTest.startApp();
        home.get().findViewById(R.id.login_button).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Pauses and stops home as Android would when the login screen covers it.
        home.pause().stop();
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.regs_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.regs_login_password)).setText(password);
        // The click returns before the answer arrives, so callers must wait for the outcome
        // themselves.
        login.findViewById(R.id.regs_login_button).performClick();
        return login;
    }

    @Test
    public void logInWithTheRightPassword() throws Exception {
        AccountLoginActivity login = logIn("anna@STANDIN", "anna-pass");
        // On success the screen finishes itself, so isFinishing is the signal that the answer was
        // handled.
        Wait.until(login::isFinishing);

        CredentialManager credentials = CredentialManager.getInstance(login);
        // The form was given "anna@STANDIN" but "anna" is stored, so that suffix is not kept in
        // the username.
        assertEquals("anna", credentials.getCredentials().getUsername());
        assertNotNull(credentials.getAuthentication().getAccessToken());
        assertEquals(Long.valueOf(5001), credentials.getEntertainmentCredentialsId());
        assertFalse(credentials.isBasicUser());
        assertEquals(PrivirelEnvironment.STANDIN,
                PrivirelApplication.getInstance().getSettingsManager().getSettings().getServerEnvironment());
        home.destroy();
        // The intent built here is the one the finished login screen started.
        MainActivity newHome = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, newHome.findViewById(R.id.login_prompt).getVisibility());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        AccountLoginActivity login = logIn("anna@STANDIN", "wrong");
        TextView error = login.findViewById(R.id.regs_login_error_message);
        // The refusal comes back asynchronously, so the test waits for the error view to become
        // visible.
        Wait.until(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(login.getString(R.string.login_error_text_credentials), error.getText().toString());
        // A refusal leaves the screen open and stores no credentials.
        assertFalse(login.isFinishing());
        assertNull(CredentialManager.getInstance(login).getCredentials());
    }

    @Test
    public void mobileLoginGoesOnWhenPausedWhilePolling() throws Exception {
        // Builds the login screen directly, with no home behind it.
        StandIn.select();
        ActivityController<AccountLoginActivity> screen = Robolectric.buildActivity(AccountLoginActivity.class).setup();
        AccountLoginActivity login = screen.get();
        login.findViewById(R.id.login_mobile_id_button).performClick();
        View phone = login.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
        ((EditText) phone.findViewById(R.id.regs_login_username)).setText("0409876543#7826346");
        phone.findViewById(R.id.regs_login_button).performClick();
        // The phone form is replaced by the polling flow fragment only after the server answers.
        Wait.until(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof MobileIdAuthenticationFlowFragment);

        // The first poll is due after 10 s and the stand-in confirms it while the screen is paused;
        // the screen logs the confirmation, with logging on as in a debug build.
        Utility.Log.FORCE_DISABLED = false;
        // Paused before the clock moves, so the confirmation arrives while the screen is not
        // resumed.
        screen.pause();
        // Runs the main-looper tasks due within 10 s, which covers the first poll.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // This log line is the evidence that the confirmation was handled while paused; it appears
        // only because FORCE_DISABLED was cleared above.
        Wait.until(() -> ShadowLog.getLogsForTag("AccountLoginActivity").stream()
                .anyMatch(log -> log.msg.equals("mobile ID authentication confirmed")));
        screen.resume();

        // The signed-in name "ben" appears only once the screen is resumed.
        Wait.until(() -> Views.withText(login.getWindow().getDecorView(), "ben") != null);
    }
}
