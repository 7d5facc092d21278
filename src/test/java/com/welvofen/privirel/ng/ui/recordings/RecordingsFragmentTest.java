/*
 * Tests the recordings screen of MainActivity, opened by intent straight into a folder. One test
 * deletes a recording, finds it in the recycle bin and restores it to Recordings; the other opens
 * a PIN-protected folder with a wrong PIN and then the right one. Helpers open the screen, wait
 * for a row with given text in the recordings list, select a folder by name in the folder list,
 * and tap OK on the latest dialog. Both tests mark onboarding done and sign in before opening the
 * screen.
 */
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

    /**
     * Builds MainActivity from the recordings-view intent for the given folder id; both tests pass
     * 0.
     */
    private static MainActivity open(long folderId) {
        return Robolectric.buildActivity(MainActivity.class,
                IntentHelper.newRecordingsViewIntent(RuntimeEnvironment.getApplication(), folderId)).setup().get();
    }

    /**
     * Waits for a view with this text anywhere in the recordings list and returns it; it may sit
     * deep inside a row rather than be the row itself.
     */
    private static View shown(MainActivity activity, String text) throws InterruptedException {
        ListView list = activity.findViewById(R.id.ng_recs_list);
        Wait.until(() -> Views.withText(list, text) != null);
        return Views.withText(list, text);
    }

    /** Taps the folder in the folder list, scrolling to it first. */
    private static void openFolder(MainActivity activity, String name) throws InterruptedException {
        // The scan starts at index 1, so the adapter's first entry is never matched by name.
        ListView folders = activity.findViewById(R.id.ng_folders_list);
        FoldersAdapter adapter = (FoldersAdapter) folders.getAdapter();
        for (int i = 1; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getFolder(i).getName(activity))) {
                // setSelection scrolls the entry into view; getChildAt counts only visible rows,
                // so the child index is the adapter position minus the first visible position.
                folders.setSelection(i);
                Wait.until(() -> true);
                folders.performItemClick(folders.getChildAt(i - folders.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // Reached only when no entry from index 1 on has this name.
        throw new AssertionError("no folder " + name);
    }

    /**
     * Waits for a dialog that is showing and taps its OK button; this relies on the latest dialog
     * being the one just opened.
     */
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

        // Modify mode is entered through the options menu before a row is selected for removal.
        shadowOf(recordings).clickMenuItem(R.id.recs_modify_recs);
        ListView list = recordings.findViewById(R.id.ng_recs_list);
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Views.tap(recordings.findViewById(R.id.tm_remove));
        confirm();
        // After the removal is confirmed, the recording is no longer listed in the current folder.
        Wait.until(() -> Views.withText(list, "Quiz Night") == null);

        openFolder(recordings, "Recycle bin");
        shown(recordings, "Quiz Night");
        // With the recording shown in the bin, restore plus confirmation takes it out of the bin,
        // and it is listed again in Recordings.
        Views.tap(recordings.findViewById(R.id.restore));
        confirm();
        Wait.until(() -> Views.withText(list, "Quiz Night") == null);
        openFolder(recordings, "Recordings");
        shown(recordings, "Quiz Night");
    }

    @Test
    public void pinProtectedFolderOpensOnlyWithItsPin() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("anna", "anna-pass");
        MainActivity recordings = open(0);
        shown(recordings, "Quiz Night");

        openFolder(recordings, "Documentaries");
        // Opening the protected folder shows a PIN dialog; a wrong PIN shows the error text and
        // leaves the dialog open, so the same dialog takes the second try.
        Dialog pin = ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.pin_field)).setText("0000");
        Views.tap(pin.findViewById(R.id.popup_ok_button));
        Wait.until(() -> pin.findViewById(R.id.pin_error_text).getVisibility() == View.VISIBLE);
        assertEquals(recordings.getString(R.string.pin_error_text), ((TextView) pin.findViewById(R.id.pin_error_text)).getText().toString());

        ((TextView) pin.findViewById(R.id.pin_field)).setText("1234");
        Views.tap(pin.findViewById(R.id.popup_ok_button));
        // With the right PIN the folder opens and its recording appears in the list.
        shown(recordings, "Wild Coasts");
    }
}
