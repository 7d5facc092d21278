package com.welvofen.privirel.ng.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.play.PlaySeries;
import privirel.ng.restapi.EpgApiImpl;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /** From the start screen: drawer Play, "Movies: Adventure", then the page of "The Long Road North". */
    public static Activity openFilmPage(Activity main) throws Exception {
        // Drains intents the start screen has already recorded, so the next getNextStartedActivity
        // returns the Play activity opened by the drawer and not an older one.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start screen opened by itself
        }
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_play, 0);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        View list = play.findViewById(R.id.list);
        Wait.until(() -> Views.withText(list, "Movies: Adventure") != null);
        Views.tap(Views.withText(list, "Movies: Adventure"));
        Activity grid = Robolectric.buildActivity(PlayGridActivity.class, shadowOf(play).getNextStartedActivity()).setup().get();
        View films = grid.findViewById(R.id.list);
        Wait.until(() -> Views.withText(films, "The Long Road North") != null);
        Views.tap(Views.withText(films, "The Long Road North"));
        Activity page = Robolectric.buildActivity(PlayDetailsActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        Wait.until(() -> page.findViewById(R.id.cover) != null);
        return page;
    }

    @Test
    public void playFromTheMenuListsTheCatchUpAndPlaysAProgramme() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("anna", "anna-pass");
        Activity main = AppStart.launch();
        assertTrue(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_play).isVisible());
        Activity page = openFilmPage(main);
        PlayProgram film = page.getIntent().getParcelableExtra("item");
        page.findViewById(R.id.cover).performClick();

        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Only setup is needed here; the test then waits on the server's record of streamed ids
        // instead of inspecting the player activity.
        Robolectric.buildActivity(PlayerActivity.class, player).setup();
        List<Long> streamed = StandIn.server().play.streamed;
        Wait.until(() -> streamed.contains(film.getProgramId()));
    }

    /** An episode of "Island Diaries" (60 in the catch-up) lists all the other episodes once the next page is loaded. */
    @Test
    public void anEpisodeListsAllOtherEpisodesOfItsSeriesPastTheFirstPage() throws Exception {
        SignIn.as("anna", "anna-pass");
        EpgApiImpl epg = PrivirelApplication.getInstance().getEpgImpl();
        List<PlaySeries> series = new ArrayList<>();
        // Asks for up to 50 series, newest first; "Island Diaries" must fall within that page, or
        // findFirst().get() below throws NoSuchElementException.
        epg.getPlaySeries(null, "startTime", EpgApiImpl.SortOrder.Descending, 0, 50).subscribe(found -> series.addAll(found));
        Wait.until(() -> !series.isEmpty());
        PlaySeries diaries = series.stream().filter(s -> "Island Diaries".equals(s.getTitle())).findFirst().get();
        List<PlayProgram> first = new ArrayList<>();
        // Page 0 with a page size of 1, sorted by episode ascending, yields a single episode: the
        // one whose related content is requested next.
        epg.getPlaySeriesPrograms(diaries.getPlayItemId(), "episode", EpgApiImpl.SortOrder.Ascending, 0, 1).subscribe(found -> first.addAll(found));
        Wait.until(() -> !first.isEmpty());

        List<PlayPager> related = new ArrayList<>();
        PlayManager.getInstance().getRelatedContent(first.get(0)).subscribe(related::add);
        Wait.until(() -> !related.isEmpty());
        related.get(0).loadMore();
        // The related list leaves out the episode it was asked about, hence getProgramCount() - 1.
        // With the 60 episodes of the method's comment, the pager must reach 59 items after the
        // one loadMore.
        Wait.until(() -> related.get(0).getItems().size() == diaries.getProgramCount() - 1);
    }
}
