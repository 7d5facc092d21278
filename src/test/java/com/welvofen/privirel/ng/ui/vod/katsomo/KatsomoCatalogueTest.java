/*
 * Tests a catalogue tab that is opened from the start screen's navigation menu, for a user given
 * by name. ruutuTab signs in, launches the app, picks the nav_ruutu item and waits for the
 * "Northern Lights" tile. Before returning, it empties the queue of started activities. Each test
 * then taps tiles and checks the ACTION_VIEW intents, which carry the item's web address. One test
 * checks a series page, which it builds from the intent its tap recorded. The last test signs in
 * as a different user and expects nothing to be started and no visible play control.
 */
package com.welvofen.privirel.ng.ui.vod.katsomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.vod.SeriesDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KatsomoCatalogueTest {

    /** Signs in, opens the Ruutu tab from the menu of the app's start screen and waits for its front page. */
    private static Activity ruutuTab(String user) throws Exception {
        // Onboarding is marked done first so that the launch goes to the start screen.
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as(user, user + "-pass");
        Activity main = AppStart.launch();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_ruutu, 0);
        View root = main.findViewById(R.id.main);
        // The tile's title only appears once the tab's front page has loaded.
        Wait.until(() -> Views.withText(root, "Northern Lights") != null);
        // Empties the queue of started intents, so that getNextStartedActivity later returns only
        // what the test's own taps started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start screen opened by itself
        }
        return main;
    }

    /** The play control shown on the row of the episode, or null. */
    private static View playButton(SeriesDetailsActivity series, String episode) throws Exception {
        View list = series.findViewById(R.id.recycler);
        // The episode's text appears only once the season list has loaded.
        Wait.until(() -> Views.withText(list, episode) != null);
        View row = Views.withText(list, episode);
        while (row.getParent() != list) row = (View) row.getParent();
        // A play control that exists but is hidden also gives null, because shown skips views that
        // are not visible.
        return shown(row, R.id.play_button);
    }

    /**
     * Depth-first search for the first view with the id. A GONE or INVISIBLE view ends the search
     * of its whole subtree, so a visible child of a hidden parent is never returned.
     */
    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        // The instanceof check in the loop condition makes a leaf view run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void ruutuTabShowsTheCatalogueAndOpensAFilmInTheRuutuApp() throws Exception {
        Activity main = ruutuTab("rita");
        View root = main.findViewById(R.id.main);
        // The tab is expected to have no "Live" section.
        assertNull(Views.withText(root, "Live"));

        Views.tap(Views.withText(root, "Northern Lights"));
        // Opening the film hands its web address to another app through an ACTION_VIEW intent.
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.ruutu.fi/video/6101", external.getDataString());
    }

    @Test
    public void seriesPageListsTheSeasonEpisodesAndPlaysThemInTheRuutuApp() throws Exception {
        Activity main = ruutuTab("rita");
        Views.tap(Views.withText(main.findViewById(R.id.main), "Harbour Police"));
        // Robolectric records started activities without creating them, so the series page is
        // built here from the recorded intent.
        SeriesDetailsActivity series = Robolectric.buildActivity(SeriesDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        playButton(series, "The Pier").performClick();
        assertEquals("https://www.ruutu.fi/video/6001", shadowOf(series).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheRuutuServiceNothingPlays() throws Exception {
        Activity main = ruutuTab("anna");
        Views.tap(Views.withText(main.findViewById(R.id.main), "Northern Lights"));
        // For this user the tap on the film starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        Views.tap(Views.withText(main.findViewById(R.id.main), "Harbour Police"));
        SeriesDetailsActivity series = Robolectric.buildActivity(SeriesDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Null covers both a row with no play control and one whose control is hidden.
        assertNull(playButton(series, "The Pier"));
    }
}
