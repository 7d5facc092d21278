package com.welvofen.privirel.ng.ui.timer;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privirel.ng.data.Folder;

@RunWith(RobolectricTestRunner.class)
public class ProgramTimerPopupTest {

    @Test
    public void programRecordedFromTheGuideIsListedAsScheduled() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("anna", "anna-pass");
        MainActivity guide = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("goto_tab", 1)).setup().get();
        View root = guide.getWindow().getDecorView();
        Wait.until(() -> Views.withText(root, "The Long Road North") != null);

        View row = (View) Views.withText(root, "The Long Road North").getParent();
        Views.tap(row.findViewById(R.id.button_record));
        Fragment epg = guide.getSupportFragmentManager().findFragmentById(R.id.main);
        Wait.until(() -> epg.getChildFragmentManager().findFragmentByTag("timer_popup") != null);
        ProgramTimerPopup popup = (ProgramTimerPopup) epg.getChildFragmentManager().findFragmentByTag("timer_popup");
        Wait.until(() -> popup.getCurrentlySelectedFolder() != null);
        Views.tap(popup.getView().findViewById(R.id.popup_record_button));
        Wait.until(() -> popup.isRemoving() || !popup.isAdded());

        MainActivity recordings = Robolectric.buildActivity(MainActivity.class,
                IntentHelper.newRecordingsViewIntent(guide, Folder.TIMER_FOLDER)).setup().get();
        Wait.until(() -> Views.withText(recordings.findViewById(R.id.ng_recs_list), "The Long Road North") != null);
    }
}
