package com.welvofen.privirel.ng.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import privirel.model.CredentialManager;
import privirel.ng.restapi.PrivirelEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {

    /** Starts the app from its launcher intent and opens the login form from the home tab's login prompt. */
    public static ActivityController<AccountLoginActivity> openLogin(ActivityController<MainActivity> home)
            throws Exception {
        home.get().findViewById(R.id.login_button).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), intent.getComponent().getClassName());
        home.pause();
        ActivityController<AccountLoginActivity> login = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup();
        home.stop();
        return login;
    }

    public static ActivityController<MainActivity> startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(context);
        StandIn.select();
        return Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    public static void submit(AccountLoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.regs_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.regs_login_password)).setText(password);
        login.findViewById(R.id.regs_login_button).performClick();
    }

    /**
     * Logs in from the app's start through the login form, as a user of the stand-in's data file; returns the
     * home screen that the login activity hands on to, resumed.
     */
    public static ActivityController<MainActivity> logIn(String username, String password) throws Exception {
        ActivityController<MainActivity> home = startApp();
        ActivityController<AccountLoginActivity> login = openLogin(home);
        submit(login.get(), username + "@STANDIN", password);
        Wait.until(login.get()::isFinishing);
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        login.pause();
        home.destroy();
        ActivityController<MainActivity> newHome = Robolectric.buildActivity(MainActivity.class, next).setup();
        login.stop().destroy();
        return newHome;
    }

    @Test
    public void logInWithTheRightPassword() throws Exception {
        ActivityController<MainActivity> home = logIn("anna", "anna-pass");

        CredentialManager credentials = CredentialManager.getInstance(home.get());
        assertEquals("anna", credentials.getCredentials().getUsername());
        assertNotNull(credentials.getAuthentication().getAccessToken());
        assertEquals(Long.valueOf(5001), credentials.getEntertainmentCredentialsId());
        assertFalse(credentials.isBasicUser());
        assertEquals(PrivirelEnvironment.STANDIN,
                PrivirelApplication.getInstance().getSettingsManager().getSettings().getServerEnvironment());
        assertEquals(View.GONE, home.get().findViewById(R.id.login_prompt).getVisibility());
    }
}
