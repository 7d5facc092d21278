/*
 * Tests the search screen. A query submitted on the start screen opens SearchActivity, whose pager
 * has one tab per kind of result, each titled with its count in parentheses, and tapping a result
 * opens the matching details screen. Helpers select a tab by title, wait until the visible page
 * shows expected text, and gather the visible texts of a view tree for assertions. started() both
 * consumes the next started intent and checks its target class. Before every test onboarding is
 * marked done and StandIn is selected.
 */
package com.welvofen.privirel.ng.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welvofen.privirel.Views.tap;
import static com.welvofen.privirel.Views.withText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.WebViewActivity;
import com.welvofen.privirel.ng.ui.epg.DetailsPaneActivity;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableDetailsActivity;
import com.welvofen.privirel.ng.ui.play.PlayDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.play.PlayProgram;
import privirel.ng.mediamorph.data.Watchable;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void start() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        StandIn.select();
    }

    /** Types the query into the search field of the app's start screen and opens the search it starts. */
    private static ActivityController<SearchActivity> searchFromStart(String query) throws Exception {
        Activity home = AppStart.launch();
        ((SearchView) home.findViewById(R.id.search_view)).setQuery(query, true);
        return Robolectric.buildActivity(SearchActivity.class, started(home, SearchActivity.class)).setup();
    }

    private static SearchActivity search(String query) throws Exception {
        return searchFromStart(query).get();
    }

    /** Selects the tab with this title and waits until its page shows text containing what is expected. */
    private static View tab(SearchActivity search, String title, String expected) throws Exception {
        ViewPager pager = search.findViewById(R.id.search_pager);
        // The strip's first child is read as the row of tab labels, and a label's index is used as
        // the pager index.
        ViewGroup strip = (ViewGroup) ((ViewGroup) search.findViewById(R.id.search_tab_strip)).getChildAt(0);
        Wait.until(() -> {
            for (int i = 0; i < strip.getChildCount(); i++) {
                // Labels look like "Recordings (2)"; matching the title plus " (" keeps a title
                // from matching a longer one that merely starts with it.
                if (((TextView) strip.getChildAt(i)).getText().toString().startsWith(title + " (")) {
                    pager.setCurrentItem(i);
                    return true;
                }
            }
            return false;
        });
        // Each poll scans the search fragment's child fragments and keeps the last one that is
        // both resumed and user-visible, since a pager also keeps neighbouring pages resumed.
        Fragment[] page = new Fragment[1];
        Wait.until(() -> {
            Fragment searchFragment = search.getSupportFragmentManager().findFragmentByTag("search_fragment");
            for (Fragment f : searchFragment.getChildFragmentManager().getFragments()) {
                if (f.isResumed() && f.getUserVisibleHint()) page[0] = f;
            }
            // The texts are joined with | before the containment check, so expected may match
            // within any single label.
            return page[0] != null && String.join("|", texts(page[0].getView())).contains(expected);
        });
        return page[0].getView();
    }

    private static String tabTitle(SearchActivity search, int index) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) search.findViewById(R.id.search_tab_strip)).getChildAt(0);
        return ((TextView) strip.getChildAt(index)).getText().toString();
    }

    /**
     * Collects the non-empty texts of visible TextViews depth-first; a hidden view drops its whole
     * subtree. A page showing only its empty message yields one text, which is what the size-1
     * assertions rely on.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The activity the click started, checked to be of this class. */
    private static Intent started(Activity from, Class<? extends Activity> expected) {
        // Consumes the intent, so each call sees the next started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void programmesTabListsTheMatchingProgrammesAndOpensTheirDetails() throws Exception {
        SearchActivity search = search("news");

        View page = tab(search, "Programmes", "Morning News");
        assertTrue(texts(page).contains("Evening News"));
        assertFalse(texts(page).contains("Harbour Lights"));
        // The first tab is Programmes; a title not ending in (0) shows matches were counted.
        assertFalse(tabTitle(search, 0).endsWith("(0)"));
        tap(withText(page, "Morning News"));
        Intent details = started(search, DetailsPaneActivity.class);
        // A positive programme id shows the details intent names a real programme.
        assertTrue(details.getLongExtra("key_program_id", 0) > 0);
    }

    @Test
    public void recordingsTabListsTheUsersMatchingRecordingsAndOpensThem() throws Exception {
        SignIn.as("anna", "anna-pass");
        SearchActivity search = search("harbour");

        View page = tab(search, "Recordings", "Harbour Lights");
        // Recordings is the second tab, and its title carries the signed-in user's two matching
        // recordings.
        assertEquals("Recordings (2)", tabTitle(search, 1));
        assertFalse(texts(page).contains("Quiz Night"));
        ListView list = page.findViewById(R.id.ng_recs_list);
        // Rows are scanned among the visible children, and the child index is passed as the
        // position, which matches the adapter position while the list is at its top.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), "Harbour Lights") != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                break;
            }
        }
        started(search, DetailsPaneActivity.class);
    }

    @Test
    public void basicUsersGetAnOfferInsteadOfRecordings() throws Exception {
        SignIn.as("ben", "ben-pass");
        SearchActivity search = search("harbour");

        View page = tab(search, "Recordings", "");
        assertEquals("Recordings (0)", tabTitle(search, 1));
        // For this user the Recordings page shows an order button and no recordings list.
        assertEquals(View.VISIBLE, page.findViewById(R.id.order_button).getVisibility());
        assertNull(page.findViewById(R.id.ng_recs_list));
    }

    @Test
    public void videoTabsListTheTitlesOfAPersonAndOpenTheirDetails() throws Exception {
        SearchActivity search = search("Aino Virta");

        // Each provider tab is checked for the titles it should and should not list; a tab with no
        // match shows only its empty message.
        View rentals = tab(search, "Rentals", "The Long Harbour");
        assertTrue(texts(rentals).contains("Harbour Town"));
        assertFalse(texts(tab(search, "HBO", "The Long Harbour")).contains("Harbour Town"));
        assertEquals(1, texts(tab(search, "Ruutu", "Nothing was found")).size());
        View viaplay = tab(search, "Viaplay", "Harbour Town");
        assertFalse(texts(viaplay).contains("The Long Harbour"));
        tap(withText(viaplay, "Harbour Town"));
        Intent details = started(search, WatchableDetailsActivity.class);
        // The details intent carries the Watchable as a serializable extra, and its id tells which
        // title was opened.
        assertEquals("7100", ((Watchable) details.getSerializableExtra("watchable_key")).getId());
    }

    @Test
    public void sportTabListsTheMatchingEventsAndOpensThem() throws Exception {
        SearchActivity search = search("hockey");

        View page = tab(search, "Sport", "HIFK - Tappara");
        assertFalse(texts(page).contains("HJK - KuPS"));
        tap(withText(page, "HIFK - Tappara"));
        Intent details = started(search, WatchableDetailsActivity.class);
        assertEquals("9001", ((Watchable) details.getSerializableExtra("watchable_key")).getId());
    }

    @Test
    public void playTabListsTheMatchingCatchUpProgrammesAndOpensThem() throws Exception {
        SignIn.as("anna", "anna-pass");
        SearchActivity search = search("news");

        View page = tab(search, "Play", "Morning News");
        assertFalse(texts(page).contains("Harbour Lights"));
        tap(withText(page, "Morning News"));
        Intent details = started(search, PlayDetailsActivity.class);
        assertEquals("Morning News", ((PlayProgram) details.getParcelableExtra("item")).getTitle());
    }

    @Test
    public void otherTabListsTheMatchingPagesAndOpensThem() throws Exception {
        SearchActivity search = search("channel");

        View page = tab(search, "Other", "Channel packages");
        assertFalse(texts(page).contains("Recording help"));
        // The row is tapped by its url text, and WebViewActivity receives that url.
        tap(withText(page, "https://www.example.com/channels"));
        assertEquals("https://www.example.com/channels", started(search, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void aQueryWithoutMatchesShowsTheEmptyViewsAndAnEmptyOneIsNotSearched() throws Exception {
        // An empty submitted query starts no activity.
        Activity home = AppStart.launch();
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("", true);
        assertNull(shadowOf(home).getNextStartedActivity());

        SearchActivity search = search("zzzz");

        // Each of these tabs, having no match, shows a single text: its empty message.
        for (String title : new String[] {"Programmes", "Rentals", "Sport", "Other"}) {
            assertEquals(1, texts(tab(search, title, "Nothing was found")).size());
        }
    }

    @Test
    public void earlierSearchesAreSuggestedAndPickingOneSearchesItInTheSameScreen() throws Exception {
        // The first search makes harbour an earlier query, so typing Har later suggests it.
        search("harbour");
        ActivityController<SearchActivity> controller = searchFromStart("news");
        SearchActivity search = controller.get();
        tab(search, "Programmes", "Morning News");

        SearchView field = search.findViewById(R.id.search_view);
        field.requestFocus();
        field.setQuery("Har", false);
        // Running the main looper's queued work lets the suggestion popup show before it is read.
        ShadowLooper.idleMainLooper();
        View suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(withText(suggestions, "harbour"));
        Intent intent = started(search, SearchActivity.class);
        assertEquals("harbour", intent.getStringExtra("query"));
        // The activity is singleTop, so picking a suggestion delivers the new intent to the same
        // instance; the controller reproduces that with pause, newIntent and resume.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                search.getPackageManager().getActivityInfo(search.getComponentName(), 0).launchMode);
        controller.pause().newIntent(intent).resume();

        // The same activity now shows results for the picked query and no longer lists the earlier
        // one.
        View page = tab(search, "Programmes", "Harbour Lights");
        assertFalse(texts(page).contains("Morning News"));
    }
}
