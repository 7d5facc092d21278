/*
 * Plays a channel from the live tab from start to finish. signApp gives the installed package a
 * signing certificate. EpgFragmentTest.openTab opens the live tab signed in, and tapping the first
 * channel must start PlayerActivity. The test counts the StandIn server's manifest loads for
 * channel 1 before the tap and waits for two more after building the player. It then checks the
 * current playable's content URL and that the live list is still in the main container.
 */
package com.welvofen.privirel.ng.ui.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.ui.epg.EpgFragmentTest;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import privirel.ng.data.LiveStream;

@RunWith(RobolectricTestRunner.class)
public class LiveChannelListFragmentTest {

    /**
     * Robolectric may install the app without the signing certificate that an installed APK has, and which the
     * integrity check before DRM playback sends to the integrity service.
     */
    public static void signApp() {
        Context app = RuntimeEnvironment.getApplication();
        // Edits the package info that the shadow package manager serves, so later reads through
        // PackageManager return the signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        // The certificate bytes are fixed, so every run reports the same signature.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x00})});
    }

    @Test
    public void channelFromTheLiveTabPlaysItsStream() throws Exception {
        // Called before the app starts, so every read of the package info sees the signature.
        signApp();
        MainActivity home = EpgFragmentTest.openTab("anna", "anna-pass", R.id.nav_live);
        Wait.until(() -> home.findViewById(R.id.live_channel_list) != null
                && ((RecyclerView) home.findViewById(R.id.live_channel_list)).getChildCount() > 0);
        RecyclerView channels = home.findViewById(R.id.live_channel_list);

        // A live list the server appends to as manifests are requested, which is why it is read
        // now and counted again later.
        List<Integer> manifests = StandIn.server().guide.manifestsLoaded;
        // The baseline counts entries equal to 1, the channel whose manifest is expected; loads
        // made before the tap are excluded this way.
        int loads = Collections.frequency(manifests, 1);
        channels.getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Only setup is needed; building the player starts playback of the intent's channel.
        Robolectric.buildActivity(PlayerActivity.class, intent).setup();

        // The app asked for Channel One's stream url and resolved it through the router to the manifest,
        // which ExoPlayer then loaded.
        Wait.until(() -> Collections.frequency(manifests, 1) >= loads + 2);
        // The current playable must be a LiveStream, or the cast fails.
        LiveStream playing = (LiveStream) PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable();
        // The server's base URL followed by live/1/manifest.mpd, so the playable holds the
        // resolved manifest address.
        assertEquals(StandIn.server().getBaseUrl() + "live/1/manifest.mpd", playing.getContentUrl());
        // Starting playback must leave the live list in the main container.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main) instanceof LiveChannelListFragment);
    }
}
