package com.welvofen.privirel.ng.ui.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.ui.epg.EpgFragmentTest;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import privirel.ng.data.Folder;

@RunWith(RobolectricTestRunner.class)
public class ProgramTimerPopupTest {

    /** The recording popup that a record button of the guide opens, once it is there. */
    private static ProgramTimerPopup openedPopup(MainActivity guide) throws Exception {
        Fragment epg = guide.getSupportFragmentManager().findFragmentById(R.id.main);
        Wait.until(() -> epg.getChildFragmentManager().findFragmentByTag("timer_popup") != null);
        return (ProgramTimerPopup) epg.getChildFragmentManager().findFragmentByTag("timer_popup");
    }

    @Test
    public void programRecordedFromTheGuideIsListedAsScheduled() throws Exception {
        MainActivity guide = EpgFragmentTest.openGuide("anna", "anna-pass");
        View root = guide.getWindow().getDecorView();
        Wait.until(() -> Views.withText(root, "The Long Road North") != null);

        View row = (View) Views.withText(root, "The Long Road North").getParent();
        Views.tap(row.findViewById(R.id.button_record));
        ProgramTimerPopup popup = openedPopup(guide);
        Wait.until(() -> popup.getCurrentlySelectedFolder() != null);
        Views.tap(popup.getView().findViewById(R.id.popup_record_button));
        Wait.until(() -> popup.isRemoving() || !popup.isAdded());

        MainActivity recordings = Robolectric.buildActivity(MainActivity.class,
                IntentHelper.newRecordingsViewIntent(guide, Folder.TIMER_FOLDER)).setup().get();
        Wait.until(() -> Views.withText(recordings.findViewById(R.id.ng_recs_list), "The Long Road North") != null);
    }

    @Test
    public void seriesRuleFromTheGuideIntoRecordingsSchedulesItsAirings() throws Exception {
        MainActivity guide = EpgFragmentTest.openGuide("eero", "eero-pass");
        View root = guide.getWindow().getDecorView();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) guide.findViewById(R.id.epg_channel_pager_tab_strip)).getChildAt(0);
        Wait.until(() -> tabs.getChildCount() > 1);
        Views.tap(tabs.getChildAt(1)); // Two Live
        Wait.until(() -> Views.withText(root, "Quiz Night") != null);

        // The programme after the one on air, recorded by a rule with the first word of its title. Its row is
        // looked up again each time: a channel update builds the guide's pages anew.
        Supplier<View> next = () -> ((RecyclerView) Views.withText(root, "Quiz Night").getParent().getParent()).getChildAt(1);
        String pattern = ((TextView) next.get().findViewById(R.id.guide_program_text)).getText().toString().split(" ")[0] + "*";
        Views.tap(next.get().findViewById(R.id.button_record));
        ProgramTimerPopup popup = openedPopup(guide);
        Wait.until(() -> popup.getCurrentlySelectedFolder() != null);
        assertEquals(Folder.ROOT_ID, popup.getCurrentlySelectedFolder().getId());
        Views.tap(popup.getView().findViewById(R.id.rec_popup_continuous_checkbox));
        ((TextView) popup.getView().findViewById(R.id.rec_popup_cont_textedit)).setText(pattern);
        Views.tap(popup.getView().findViewById(R.id.popup_record_button));
        Wait.until(() -> popup.isRemoving() || !popup.isAdded());

        // The guide shows the airing scheduled by the rule, and the rule list reads back with the rule.
        String continuous = guide.getString(R.string.epg_description_continous_recording);
        Wait.until(() -> Views.withText(root, "Quiz Night") != null
                && continuous.contentEquals(next.get().findViewById(R.id.button_record).getContentDescription()));
        MainActivity rules = Robolectric.buildActivity(MainActivity.class,
                IntentHelper.newRecordingsViewIntent(guide, Folder.WILDCARD_FOLDER)).setup().get();
        Wait.until(() -> Views.withText(rules.getWindow().getDecorView(), pattern) != null);
    }

    @Test
    public void popupClosedBeforeTheChannelListArrivesLeavesTheListToTheOthersWaitingForIt() throws Exception {
        MainActivity guide = EpgFragmentTest.openGuide("anna", "anna-pass");
        View root = guide.getWindow().getDecorView();
        Wait.until(() -> Views.withText(root, "The Long Road North") != null);

        // The channel list is reloaded as the popup opens. The stand-in answers under its own lock: while the
        // test holds it, the list is still loading, and the popup is closed.
        View row = (View) Views.withText(root, "The Long Road North").getParent();
        ChannelManager channels = PrivirelApplication.getInstance().getChannelManager();
        boolean[] told = {false};
        synchronized (StandIn.server()) {
            Views.tap(row.findViewById(R.id.button_record));
            channels.clear();
            ProgramTimerPopup popup = openedPopup(guide);
            Views.tap(popup.getView().findViewById(R.id.popup_cancel_button));
            Wait.until(() -> !popup.isAdded());
            channels.getChannels(new ChannelManager.ChannelListListener() {
                @Override
                public void onChannelListAvailable() {
                    told[0] = true;
                }

                @Override
                public void onChannelListError() {
                }
            }, 2);
        }
        // The list arrives after the popup has gone: the popup's listener leaves it be, and the others waiting for it
        // are told.
        Wait.until(() -> told[0]);
    }
}
