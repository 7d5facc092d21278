package com.welvofen.privirel.ng.ui.mediamorph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.player.ExoPlayerControl;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.player.PlayerViewFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import privirel.ng.mediamorph.data.Watchable;

@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    @Before
    public void setUp() {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
    }

    /** Starts the app, picks a tab from the drawer and scrolls it until the text shows. */
    public static View openTab(int item, String text) throws Exception {
        Activity main = AppStart.launch();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        View page = main.getWindow().getDecorView();
        scrollTo(page, text);
        return page;
    }

    /** Scrolls down the page's list, as a user would, until the text shows. */
    private static void scrollTo(View page, String text) throws Exception {
        Wait.until(() -> Views.withText(page, text) != null || scrollDown(page) && false);
    }

    private static boolean scrollDown(View view) {
        if (view instanceof RecyclerView && view.canScrollVertically(1)) {
            view.scrollBy(0, view.getHeight() / 2);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrollDown(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Taps a title on a content page and starts the details screen it asks for. */
    public static Activity openDetails(View page, String title) throws Exception {
        Views.tap(Views.withText(page, title));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WatchableDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WatchableDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void rentalTitleShowsItsSeasonsEpisodesAndPurchaseButton() throws Exception {
        SignIn.as("ben", "ben-pass");
        Activity details = openDetails(openTab(R.id.nav_rental, "Harbour Town"), "Harbour Town");
        View screen = details.getWindow().getDecorView();

        // Not bought: the purchase button instead of play.
        Wait.until(() -> Views.withText(screen, details.getString(R.string.purchase_button)) != null);
        assertNotNull(Views.withText(screen, "Life, love and fishing quotas in a small harbour town."));
        scrollTo(screen, "S1 E1 Arrival");
        Views.tap(Views.withText(screen, "Season 2"));
        scrollTo(screen, "S2 E1 Spring");
    }

    @Test
    public void watchingABoughtFilmPlaysTheStreamFromItsPlayOptions() throws Exception {
        SignIn.as("anna", "anna-pass");
        Activity details = openDetails(openTab(R.id.nav_rental, "The Long Harbour"), "The Long Harbour");
        Wait.until(() -> Views.withText(details.getWindow().getDecorView(), "Watch") != null);

        Views.tap(details.findViewById(R.id.cta_button));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();

        // The player is made only when the play options have answered with a stream address.
        Fragment playerFragment = player.getSupportFragmentManager().findFragmentById(R.id.player_container);
        Wait.until(() -> playerFragment.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PlayerViewFragment && ((PlayerViewFragment) f).getPlayerControl() instanceof ExoPlayerControl));
    }

    @Test
    public void favouritesAndUnfinishedTitlesComeBackToTheirStripes() throws Exception {
        SignIn.as("anna", "anna-pass");
        Activity details = openDetails(openTab(R.id.nav_rental, "The Long Harbour"), "The Long Harbour");
        // The player saves the position where it stops, as on leaving the film half watched.
        Watchable film = (Watchable) details.getIntent().getSerializableExtra("watchable_key");
        PlayerUtility.setBookmark(film, 1_200_000, 6_240_000, details);
        Wait.until(() -> details.findViewById(R.id.favorite) != null && details.findViewById(R.id.favorite).isShown());
        View favorite = details.findViewById(R.id.favorite);
        Views.tap(favorite);
        Wait.until(() -> details.getString(R.string.watchable_details_description_favorite_on).contentEquals(favorite.getContentDescription()));

        View rental = openTab(R.id.nav_rental, "My favourites");
        assertNotNull(Views.withText((View) Views.withText(rental, "My favourites").getParent().getParent(), "The Long Harbour"));
        View home = openTab(R.id.nav_home, details.getString(R.string.fp_continue_watching_title));
        assertNotNull(Views.withText((View) Views.withText(home, details.getString(R.string.fp_continue_watching_title)).getParent().getParent(), "The Long Harbour"));
    }

    /** Opens an episode from Continue watching and leaves the app before its details page has loaded. */
    @Test
    public void episodeDetailsLeftWhileLoadingShowOnReturn() throws Exception {
        SignIn.as("anna", "anna-pass");
        View screen = openDetails(openTab(R.id.nav_rental, "Harbour Town"), "Harbour Town").getWindow().getDecorView();
        scrollTo(screen, "S1 E1 Arrival");
        Watchable episode = (Watchable) ((View) Views.withText(screen, "S1 E1 Arrival").getParent()).findViewById(R.id.image_area).getTag();
        PlayerUtility.setBookmark(episode, 600, 2_700, screen.getContext());
        Views.tap(Views.withText(openTab(R.id.nav_home, "Harbour Town S1 E1"), "Harbour Town S1 E1"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Watched to the end later, the episode leaves Continue watching again.
        PlayerUtility.setBookmark(episode, 2_700, 2_700, screen.getContext());
        ActivityController<WatchableDetailsActivity> details = Robolectric.buildActivity(WatchableDetailsActivity.class, intent);
        // The stand-in answers under its own lock: while the test holds it, the season is still loading.
        synchronized (StandIn.server()) {
            details.create().start().resume().pause().stop().saveInstanceState(new Bundle());
        }
        // The season arrives while the app is away: the page is put in place, and shows on return.
        Wait.until(() -> details.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        details.restart().resume().visible();
        Wait.until(() -> Views.withText(details.get().getWindow().getDecorView(), "Maria comes back.") != null);
    }

    /** A team's page, as the event page's team buttons open it, for a team the data gives no colour. */
    @Test
    public void teamPageOfATeamWithoutAColourShowsTheTeam() throws Exception {
        SignIn.as("anna", "anna-pass");
        WatchableUtil.openWatchableDetails(PrivirelApplication.getInstance().getViewApi().getEventTeamPageUrl(9102),
                AppStart.launch(), null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        View screen = Robolectric.buildActivity(WatchableDetailsActivity.class, intent).setup().get().getWindow().getDecorView();
        Wait.until(() -> Views.withText(screen, "Northside Pike") != null);
        assertNotNull(Views.withText(screen, "Ice hockey league"));
    }
}
