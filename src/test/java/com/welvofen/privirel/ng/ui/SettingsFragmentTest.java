/*
 * Drives the settings screen the way the navigation drawer opens it. Each test selects the
 * settings item, takes the intent that was started and builds a GenericDialogFragmentActivity from
 * it. Logout must clear the credential manager and both preference files, start the login screen
 * and, shortly after, make the server reject the old token. The bug-report switch must move the
 * stored setting and Crashlytics collection together, and a screen built again must read the
 * stored value back. Choosing the dark theme must change the application theme and recreate the
 * open main activity.
 */
package com.welvofen.privirel.ng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.login.AccountLoginActivity;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.welvofen.privirel.ui.PrivirelApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import privirel.model.CredentialManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** The stand-in's answer to an account request with this access token. */
    private static int accountStatus(String accessToken) {
        try {
            // Sends a real HTTP request to the StandIn server's account endpoint carrying the
            // given bearer token; getResponseCode is what actually performs the request.
            HttpURLConnection c = (HttpURLConnection) new URL(StandIn.server().getBaseUrl()
                    + "backend/rest/myaccount/userInfo").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + accessToken);
            return c.getResponseCode();
        } catch (IOException e) {
            // Rethrown unchecked, so callers such as the condition passed to Wait.until need not
            // declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void logOutClearsTheStoredCredentials() throws Exception {
        SignIn.as("anna", "anna-pass");
        MainActivity home = PrivirelApplicationTest.startApp().get();
        // Read before logging out, since logout clears it; the server check at the end needs it.
        String token = CredentialManager.getInstance(home).getAuthentication().getAccessToken();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity settings = Robolectric.buildActivity(GenericDialogFragmentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.logout_row).performClick();

        // Checks the in-memory credentials as well as the CREDENTIALS and AUTHENTICATION
        // preference files, so that state kept only on disk would fail the test too.
        assertNull(CredentialManager.getInstance(home).getCredentials());
        assertFalse(home.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).contains("USER"));
        assertFalse(home.getSharedPreferences("AUTHENTICATION", Context.MODE_PRIVATE).contains("ACCESS_TOKEN"));
        assertEquals(AccountLoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Polled rather than asserted once, because the server may only revoke the token some time
        // after the local logout; a 401 means the token is no longer accepted.
        Wait.until(() -> accountStatus(token) == 401);
    }

    @Test
    public void theBugReportSwitchIsStoredAndCrashlyticsFollowsIt() {
        MainActivity home = PrivirelApplicationTest.startApp().get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The intent is kept so a second settings screen can be built from it below.
        Intent settings = shadowOf(home).getNextStartedActivity();
        SwitchCompat bugReport = Robolectric.buildActivity(GenericDialogFragmentActivity.class, settings).setup().get()
                .findViewById(R.id.bug_report_switch);
        // With nothing stored yet the switch starts on.
        assertTrue(bugReport.isChecked());

        bugReport.performClick();

        assertFalse(SettingsUtil.isBugReportingAllowed(home));
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        // A new activity built from the same intent shows the stored value rather than the state
        // of the view that was clicked.
        bugReport = Robolectric.buildActivity(GenericDialogFragmentActivity.class, settings).setup().get()
                .findViewById(R.id.bug_report_switch);
        assertFalse(bugReport.isChecked());

        // A second click must turn both the stored setting and Crashlytics collection back on.
        bugReport.performClick();

        assertTrue(SettingsUtil.isBugReportingAllowed(home));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void theDarkThemeIsStoredAndTheOpenScreensAreRecreated() {
        // The controller is kept because its get() returns the activity created after recreation,
        // while before holds the original one for the comparison at the end.
        ActivityController<MainActivity> home = PrivirelApplicationTest.startApp();
        MainActivity before = home.get();
        ((NavigationView) before.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity settings = Robolectric.buildActivity(GenericDialogFragmentActivity.class,
                shadowOf(before).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.theme_selection_area).performClick();
        // Lets the theme dialog show before its latest instance is read.
        ShadowLooper.idleMainLooper();

        // The option is found by the dark-theme string inside the dialog's decor view, so a change
        // to that label moves the tap.
        Views.tap(Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                settings.getString(R.string.theme_dark)));
        // Runs the queued theme change and the recreation it triggers.
        ShadowLooper.idleMainLooper();

        assertEquals(PrivirelApplication.Theme.FORCE_DARK, PrivirelApplication.getInstance().getCurrentTheme());
        // A recreated activity is a new instance, so identity shows that the open screen was
        // rebuilt.
        assertNotSame(before, home.get());
    }
}
