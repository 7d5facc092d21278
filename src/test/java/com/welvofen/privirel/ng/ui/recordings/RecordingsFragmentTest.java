package com.welvofen.privirel.ng.ui.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import privirel.ng.data.Folder;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsFragmentTest {

    private static MainActivity open(long folderId) {
        return Robolectric.buildActivity(MainActivity.class,
                IntentHelper.newRecordingsViewIntent(RuntimeEnvironment.getApplication(), folderId)).setup().get();
    }

    private static View shown(MainActivity activity, String text) throws InterruptedException {
        ListView list = activity.findViewById(R.id.ng_recs_list);
        Wait.until(() -> Views.withText(list, text) != null);
        return Views.withText(list, text);
    }

    private static void confirm() throws InterruptedException {
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Views.tap(ShadowDialog.getLatestDialog().findViewById(R.id.popup_ok_button));
    }

    @Test
    public void deletedRecordingGoesToTheRecycleBinAndIsRestored() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("anna", "anna-pass");
        MainActivity recordings = open(0);
        View row = shown(recordings, "Quiz Night");

        shadowOf(recordings).clickMenuItem(R.id.recs_modify_recs);
        ListView list = recordings.findViewById(R.id.ng_recs_list);
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Views.tap(recordings.findViewById(R.id.tm_remove));
        confirm();
        Wait.until(() -> Views.withText(list, "Quiz Night") == null);

        MainActivity bin = open(Folder.RECYCLE_BIN_FOLDER);
        shown(bin, "Quiz Night");
        Views.tap(bin.findViewById(R.id.restore));
        confirm();
        shown(open(0), "Quiz Night");
    }
}
