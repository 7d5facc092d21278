/*
 * Drives casting end to end against CastStandIn. Each test installs it, marks onboarding done,
 * signs in and launches the app. It then connects a receiver and waits for CastConnectionManager
 * to report the connection before anything is cast. Next it waits for CastStandIn.loaded() to
 * report the media the receiver got, and checks that media and what the app shows.
 * unplugTheReceiver resets CastStandIn after every test, whether it passed or failed.
 */
package com.welvofen.privirel.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.CastStandIn;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.play.PlayActivityTest;
import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import privirel.ng.data.Playable;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.mediamorph.data.Watchable;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @After
    public void unplugTheReceiver() {
        CastStandIn.reset();
    }

    /** With Play services, a connected receiver plays the title the app casts, and the mini controller shows it. */
    @Test
    public void aConnectedReceiverPlaysTheTitleTheAppCasts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CastStandIn.install();
        SettingsUtil.setOnboardingCompleted(app);
        SignIn.as("anna", "anna-pass");
        BaseActivity home = (BaseActivity) AppStart.launch();
        MenuItem cast = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item);
        assertTrue(MenuItemCompat.getActionProvider(cast) instanceof CastingActionProvider);
        // The mini controller fragment is found now, before connecting; later steps wait for its
        // view to turn visible once media is loaded.
        PrivirelMiniControllerFragment mini = (PrivirelMiniControllerFragment)
                home.getSupportFragmentManager().findFragmentById(R.id.cast_mini_controller);

        CastStandIn.connect();
        // The connection is reported asynchronously, so the test waits here and casting below
        // starts only with a connected session.
        Wait.until(() -> CastConnectionManager.getInstance().isCastConnected());
        AtomicReference<Watchable> title = new AtomicReference<>();
        // The title arrives through an Rx subscription: title::set stores it, and Wait.until polls
        // until it is non-null.
        PrivirelApplication.getInstance().getWatchableApi().getTitle("1001").subscribe(title::set);
        Wait.until(() -> title.get() != null);
        // The fetched title becomes the app's current play content as a one-item playlist before
        // playback is started on the receiver.
        PrivirelApplication.getInstance().setPlayContent(new CurrentPlayContent(
                new Playlist(Collections.<Playable>singletonList(title.get()))));
        PlayerHelper.startChromecastPlayback(app, 0L, true);

        Wait.until(() -> CastStandIn.loaded() != null);
        JSONObject media = CastStandIn.loaded();
        // The entity sent to the receiver must be the title's play-options link, and the custom
        // data must carry the title id 1001 as castContentId.
        String href = title.get().getVideo().getPreferredPlayLink().getVideoPlayDetails().getHref();
        assertTrue(href, href.endsWith("/watchable/V5/titles/1001/play-options"));
        assertEquals(href, media.getString("entity"));
        assertEquals("1001", media.getJSONObject("customData").getString("castContentId"));
        // Once the mini controller is visible, some visible text view in it must read the title's
        // name.
        Wait.until(() -> mini.getView().getVisibility() == View.VISIBLE);
        assertNotNull(Views.withText(mini.getView(), "The Long Harbour"));

        // Building the expanded controller directly: it finishes at once, and the next activity
        // started on the application is PlayerActivity.
        Activity controller = Robolectric.buildActivity(CastPlayerActivity.class).create().get();
        assertTrue(controller.isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A catch-up programme played from its own page while connected goes to the receiver, which the player names. */
    @Test
    public void aProgrammePlayedFromItsPageWhileConnectedPlaysOnTheReceiver() throws Exception {
        CastStandIn.install();
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("anna", "anna-pass");
        Activity main = AppStart.launch();
        CastStandIn.connect();
        Wait.until(() -> CastConnectionManager.getInstance().isCastConnected());
        // The film page's intent carries the programme as its "item" extra, which gives the id the
        // receiver should get.
        Activity page = PlayActivityTest.openFilmPage(main);
        PlayProgram film = page.getIntent().getParcelableExtra("item");
        page.findViewById(R.id.cover).performClick();

        // Tapping the cover only records a started intent. Building PlayerActivity from that
        // intent runs its casting path.
        Activity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        Wait.until(() -> CastStandIn.loaded() != null);
        // The receiver is loaded with the programme id as contentId. The player shows
        // casting_playback_device filled with CastStandIn.DEVICE_NAME.
        assertEquals(String.valueOf(film.getProgramId()), CastStandIn.loaded().getString("contentId"));
        assertNotNull(Views.withText(player.getWindow().getDecorView(),
                player.getString(R.string.casting_playback_device, CastStandIn.DEVICE_NAME)));
    }
}
