/*
 * Checks that a required update blocks the app. A shadow of AppUpdateManagerFactory hands the app
 * the test's FakeAppUpdateManager, so the app sees exactly the update state the test set up. The
 * test publishes a remote-config minimum version, loads it, starts the app and expects the
 * immediate update flow to appear. Cancelling that flow through the activity result must finish
 * the home screen. The @After hook clears the shared static store, so a later test gets a new fake
 * with no update.
 */
package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplicationTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /** The Play Store's update service, for every test (robolectric.properties): Play's own fake of it. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStore {
        /**
         * Static so both the test and the app's factory call reach it; it must be set before the
         * app starts, because create is only consulted when app code asks for a manager.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Returning the stored instance lets the test read isImmediateFlowVisible on the very
            // manager the app used; when nothing is stored each call builds a new
            // FakeAppUpdateManager with no update.
            return store != null ? store : new FakeAppUpdateManager(context);
        }
    }

    @After
    public void leaveTheStoreWithoutUpdates() {
        // The field is static, so clearing it keeps this test's pending update from reaching the
        // app in another test.
        PlayStore.store = null;
    }

    @Test
    public void aRequiredUpdateMustBeInstalledToUseTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        PlayStore.store = new FakeAppUpdateManager(app);
        // The same 34800 is both the version Play offers and the minimum published below, so the
        // update the app is told to require is the one Play can install.
        PlayStore.store.setUpdateAvailable(34800, AppUpdateType.IMMEDIATE);
        FirebaseRemoteConfig.getInstance().publish("version_minimum", "34800");
        // Loads the published value before the app starts, so the check run at startup sees it.
        RemoteConfig.getInstance().loadRemoteConfig(true);

        Activity home = PrivirelApplicationTest.startApp().get();
        // Runs the main-thread tasks queued by the update check, without which the flow would not
        // be shown yet.
        ShadowLooper.idleMainLooper();
        assertTrue(PlayStore.store.isImmediateFlowVisible());
        assertFalse(home.isFinishing());

        // Reports RESULT_CANCELED for request code 23747, as when the user leaves the update
        // screen without updating; because the update is required, the home screen must then
        // finish.
        shadowOf(home).callOnActivityResult(23747, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }
}
