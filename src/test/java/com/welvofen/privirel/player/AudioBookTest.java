package com.welvofen.privirel.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.mediamorph.ProgramLibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioBookTest {

    @Test
    public void audiobookFromAnAudioSectionOpensThePlayer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; privirel.model.Utility.Log.FORCE_DISABLED = false; // DEBUG
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("ben", "ben-pass");
        Activity main = AppStart.launch();
        Intent intent = new Intent(main, ProgramLibraryActivity.class)
                .putExtra("view", StandIn.server().getBaseUrl() + "view/V5/views/audiobooks/android");
        Activity page = Robolectric.buildActivity(ProgramLibraryActivity.class, intent).setup().get();
        View root = page.getWindow().getDecorView();
        Wait.until(() -> Views.withText(root, "The Lighthouse Keeper") != null);
        Views.tap(Views.withText(root, "The Lighthouse Keeper"));
        Wait.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        for (int i = 0; i < 100; i++) { Thread.sleep(50); org.robolectric.shadows.ShadowLooper.idleMainLooper(); } // DEBUG
        System.out.println("DEBUG asked=" + StandIn.server().downloads.booksAsked + " dialog=" + ShadowDialog.getLatestDialog());
        if (ShadowDialog.getLatestDialog() != null) System.out.println(AppStart.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        System.out.println(AppStart.describe(player.getWindow().getDecorView()));
    }
}
