package com.welvofen.privirel.ng.ui.recordings;

import android.app.Activity;
import android.content.Intent;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ui.Comms;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import privirel.model.CredentialManager;
import privirel.ng.data.Credentials;
import privirel.ng.restapi.PrivirelEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingsExploreTest {
    @Test
    public void explore() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        StandIn.select();
        PrivirelApplication app = PrivirelApplication.getInstance();
        com.welvofen.privirel.SignIn.as("anna", "anna-pass");
        privirel.model.Utility.Log.FORCE_DISABLED = false;
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("basic=" + CredentialManager.getInstance(app).isBasicUser());
        Intent intent = new Intent(app, MainActivity.class).putExtra("goto_tab", Integer.getInteger("tab", 3));
        Activity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println(AppStart.describe(a.getWindow().getDecorView()));
        PrivirelApplication.getInstance().getViewDefinitionManager().getView("static://recordings")
                .subscribe(v -> System.out.println("VIEW " + v + " " + ((privirel.ng.mediamorph.data.ViewDefinition) v).getBlocks()), e -> ((Throwable) e).printStackTrace(System.out));
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
