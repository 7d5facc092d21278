/*
 * Tests the session check made when the app comes back to the foreground. startApp is also called
 * from PrivirelAuthenticatorTest. The test signs in and starts the app, then stops it. It revokes
 * sessions on the server and resumes the app. It then expects the stored credentials and
 * authentication to be cleared and AccountLoginActivity to be started.
 */
package com.welvofen.privirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.login.AccountLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import privirel.model.CredentialManager;

@RunWith(RobolectricTestRunner.class)
public class PrivirelApplicationTest {

    /** Starts the launcher activity as a user who has been through onboarding. */
    public static ActivityController<MainActivity> startApp() {
        Context context = RuntimeEnvironment.getApplication();
        // Onboarding is marked done before the build, so that the launch does not stop at
        // onboarding.
        SettingsUtil.setOnboardingCompleted(context);
        return Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    @Test
    public void refusedSessionForcesLogoutOnReturnToForeground() throws Exception {
        SignIn.as("anna", "anna-pass");
        ActivityController<MainActivity> home = startApp();
        CredentialManager credentials = CredentialManager.getInstance(home.get());

        // The app is sent to the background before the sessions are revoked, so only the return to
        // the foreground can notice the refusal.
        home.pause().stop();
        StandIn.server().revokeSessions();
        home.start().resume();
        // Clearing the credentials is asynchronous, so the test waits for it before the asserts.
        Wait.until(() -> credentials.getCredentials() == null);

        assertNull(credentials.getAuthentication());
        assertEquals(AccountLoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
