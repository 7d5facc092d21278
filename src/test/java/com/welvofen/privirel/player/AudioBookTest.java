package com.welvofen.privirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.mediamorph.ContentPagesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioBookTest {

    /**
     * The rental page, opened from the drawer, holds an audio section. AudioBookAPI decrypts the audiobook
     * service's API key with a placeholder AES key, so the key can't be decrypted: the play request never leaves
     * the app and the player shows its playback error.
     */
    @Test
    public void audiobookOfAnAudioSectionOpensThePlayerWhichCannotGetItsAddress() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("ben", "ben-pass");
        // The tab is opened through the drawer and shows the audiobook's title.
        View page = ContentPagesTest.openTab(R.id.nav_rental, "The Lighthouse Keeper");
        Views.tap(Views.withText(page, "The Lighthouse Keeper"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the intent queued for the getNextStartedActivity() below.
        Wait.until(() -> app.peekNextStartedActivity() != null);
        Intent play = app.getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Audiobooks must keep playing in the background.
        assertTrue(play.getBooleanExtra("background_playable", false));
        // Robolectric only records the intent, so the player is built from it here.
        Robolectric.buildActivity(PlayerActivity.class, play).setup();

        // The error dialog comes up asynchronously, after the player fails to get an address.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The video could not be opened."));
        // No request for the book ever reached the server.
        assertTrue(StandIn.server().downloads.booksAsked.isEmpty());
    }
}
