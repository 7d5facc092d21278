/*
 * Tests the programme guide tab and provides helpers that other tests reuse. openTab prepares the
 * first-run preferences, signs in, launches the app and selects a drawer item; openGuide waits
 * until the guide list has rows; openDetails taps a row and builds the details screen it started.
 * The tests cover a programme on air opening details with play and record, a channel hidden and
 * reordered in the channel selector leaving the tab strip, and EPGDataManager still delivering
 * programmes when a refresh lands mid-load.
 */
package com.welvofen.privirel.ng.ui.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.EPGDataManager;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;

@RunWith(RobolectricTestRunner.class)
public class EpgFragmentTest {

    /** Starts the app signed in as one who has been through onboarding and the recording wizard, and opens a tab from the drawer. */
    public static MainActivity openTab(String username, String password, int item) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);
        // The "wizard" preference file and its "wizard_shown" key must match what the app reads,
        // or the wizard appears in front of the tab.
        app.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("wizard_shown", true).apply();
        // Signing in before launch makes the app start logged in.
        SignIn.as(username, password);
        // The drawer item can only be selected after launch returns, since the drawer belongs to
        // the launched activity.
        MainActivity home = (MainActivity) AppStart.launch();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        return home;
    }

    /** The guide tab, showing Channel One's programmes. */
    public static MainActivity openGuide(String username, String password) throws Exception {
        MainActivity home = openTab(username, password, R.id.nav_epg);
        // The fragment attaches asynchronously, so the view may be null at first; more than one
        // child is required, so that rows 0 and 1 exist for openDetails and the tests.
        Wait.until(() -> home.findViewById(R.id.epg_phone_recycler_view) != null
                && ((RecyclerView) home.findViewById(R.id.epg_phone_recycler_view)).getChildCount() > 1);
        return home;
    }

    /** Taps a row of the guide and starts the details screen it opens. */
    public static DetailsPaneActivity openDetails(MainActivity home, int row) throws Exception {
        ((RecyclerView) home.findViewById(R.id.epg_phone_recycler_view)).getChildAt(row).performClick();
        // Taking the next started intent removes it from the queue; it is checked to be the
        // details screen before an activity is built from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsPaneActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailsPaneActivity.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if it is
        // absent in view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void programmeOnAirShowsItsDetailsWithPlayAndRecord() throws Exception {
        MainActivity home = openGuide("anna", "anna-pass");
        // Row 0's title is read before the tap so the details screen can be compared with it.
        String onAir = text(((RecyclerView) home.findViewById(R.id.epg_phone_recycler_view)).getChildAt(0), R.id.guide_program_text);

        DetailsPaneActivity details = openDetails(home, 0);
        // Details fill in asynchronously; non-empty genres show that the load has finished.
        Wait.until(() -> text(details.getWindow().getDecorView(), R.id.details_genres).length() > 0);

        assertEquals(onAir, text(details.getWindow().getDecorView(), R.id.details_program_name));
        assertEquals(View.VISIBLE, details.findViewById(R.id.start_playback_button).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.record_button).getVisibility());
    }

    @Test
    public void hiddenChannelLeavesTheGuide() throws Exception {
        MainActivity home = openGuide("anna-family", "family-pass");
        // The tab strip keeps its tabs in its first child; this account has five channels to start
        // with.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.epg_channel_pager_tab_strip)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());

        // Opens the selector dialog, which the guide fragment adds to its child fragment manager
        // under the "epg_channel_selector" tag; idling runs the fragment transaction.
        home.findViewById(R.id.channel_grid_button).performClick();
        ShadowLooper.idleMainLooper();
        View selector = ((DialogFragment) home.getSupportFragmentManager().findFragmentById(R.id.main)
                .getChildFragmentManager().findFragmentByTag("epg_channel_selector")).requireView();
        // Edit mode is needed for the visibility checkboxes and moves.
        selector.findViewById(R.id.edit_channels_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = selector.findViewById(R.id.epg_phone_channel_grid);
        // Unchecking the row at position 1 hides that channel.
        grid.getChildAt(1).findViewById(R.id.epg_channel_visible_checkbox).performClick();
        // Nature Plus dragged first.
        ((EpgChannelSelectorDialog.ItemTouchHelperAdapter) grid.getAdapter()).onItemMove(2, 0);
        selector.findViewById(R.id.ok_button).performClick();

        // Hiding one of five channels leaves four tabs; this is polled because the change is
        // applied asynchronously.
        Wait.until(() -> tabs.getChildCount() == 4);
        // The page on screen, the first tab's, lists Nature Plus's programmes.
        ViewGroup pager = home.findViewById(R.id.epg_channel_pager);
        // The pager keeps neighbouring pages as children too, so the page on screen is picked as
        // the one whose left edge equals the pager's scroll offset; any of the three titles is
        // accepted as its first row.
        Wait.until(() -> IntStream.range(0, pager.getChildCount()).mapToObj(pager::getChildAt)
                .filter(page -> page.getLeft() == pager.getScrollX()).map(page -> ((RecyclerView) page.findViewById(R.id.epg_phone_recycler_view)).getChildAt(0))
                .anyMatch(row -> row != null && List.of("Wild Coasts", "Forest Year", "Ocean Giants").contains(text(row, R.id.guide_program_text))));
        // A hidden channel stays in ChannelManager's list, flagged isHiddenByUser; only the tab
        // strip drops it.
        List<Channel> channels = PrivirelApplication.getInstance().getChannelManager().getChannels(null, 6);
        assertEquals("Two Live", channels.get(4).getName());
        assertTrue(channels.get(4).isHiddenByUser());
    }

    /** A guide refresh (as after a recording change) while a channel's programmes load: asked for again, they arrive. */
    @Test
    public void channelAskedForAgainAfterARefreshMidLoadGetsItsProgrammes() throws Exception {
        // Run only to bring the app to a loaded guide; the activity is not used.
        openGuide("anna", "anna-pass");
        List<Channel> channels = PrivirelApplication.getInstance().getChannelManager().getChannels(null, 4);
        // Uses the last channel the manager returns for the three requests below.
        int last = channels.get(channels.size() - 1).getChannelId();
        EPGDataManager epg = PrivirelApplication.getInstance().getEPGDataManager();
        // A holder is needed because the lambda cannot assign a local variable; AtomicReference
        // also makes the value visible if the callback runs on another thread.
        AtomicReference<Program[]> got = new AtomicReference<>();
        epg.addListener((channelId, programs) -> {
            // Deliveries for other channels, such as those from the guide already on screen, are
            // ignored.
            if (channelId == last) got.set(programs);
        });
        // From now to 3,600,000 ms later, which is 60 minutes.
        TimeRange nextHour = new TimeRange(new Date(), new Date(System.currentTimeMillis() + 3_600_000L));

        // There is no wait between the three calls, so refreshData runs while the first request is
        // still loading, and the result must come from the second getData.
        epg.getData(new int[] {last}, nextHour);
        epg.refreshData();
        epg.getData(new int[] {last}, nextHour);
        // An empty array does not count, because the channel must actually receive programmes.
        Wait.until(() -> got.get() != null && got.get().length > 0);
    }
}
