package com.welvofen.privirel.ng.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ng.ui.epg.EpgFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineDevicesDialogTest {

    /** Signs anna in and opens Settings from the drawer. */
    private static Activity openSettings() throws Exception {
        Activity main = EpgFragmentTest.openTab("anna", "anna-pass", R.id.nav_settings);
        // Robolectric records the intent started by the drawer tap without launching it, so the
        // settings activity is built and set up from that intent here.
        return Robolectric.buildActivity(GenericDialogFragmentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static View openDevices(Activity settings) throws Exception {
        View row = settings.findViewById(R.id.offline_devices);
        Wait.until(() -> row.getVisibility() == View.VISIBLE);
        // The dialog shown before the click is kept so that the wait below only passes once a new
        // dialog has replaced it as the latest one.
        Dialog before = ShadowDialog.getLatestDialog();
        row.performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != before);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Waiting for a device name means callers start from a filled list rather than one that is
        // still loading.
        Wait.until(() -> Views.withText(dialog, "Anna's tablet") != null);
        return dialog;
    }

    @Test
    public void removingADeviceLocksTheListForAWhile() throws Exception {
        Activity settings = openSettings();

        View dialog = openDevices(settings);
        View phone = Views.withText(dialog, "Anna's phone");
        // Walks up from the name's text view to the row that is a direct child of device_list, so
        // the delete button found next belongs to this device and not to another row.
        while (phone.getParent() != dialog.findViewById(R.id.device_list)) {
            phone = (View) phone.getParent();
        }
        phone.findViewById(R.id.delete_button).performClick();
        Wait.until(() -> Views.withText(dialog, "Anna's phone") == null);
        dialog.findViewById(R.id.popup_ok_button).performClick();

        View again = openDevices(settings);
        TextView locked = again.findViewById(R.id.locked_text);
        Wait.until(() -> locked.getVisibility() == View.VISIBLE);
        assertNotNull(Views.withText(again, "Anna's tablet"));
        // findViewById returns the first delete_button in the dialog's tree, so this checks that
        // one row's button is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void aFailedDeviceListShowsAnErrorInsteadOfLoading() throws Exception {
        Activity settings = openSettings();
        View row = settings.findViewById(R.id.offline_devices);
        Wait.until(() -> row.getVisibility() == View.VISIBLE);

        // The device list can no longer be fetched when the user opens it.
        StandIn.server().purchases.setOfflineDevicesFailing(true);
        try {
            Dialog before = ShadowDialog.getLatestDialog();
            row.performClick();
            Wait.until(() -> ShadowDialog.getLatestDialog() != before);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            Wait.until(() -> Views.withText(dialog, "The devices could not be fetched.") != null);
            ViewGroup list = dialog.findViewById(R.id.device_list);
            // Exactly one child is expected in device_list while the failure text is shown,
            // meaning no device rows were filled in.
            assertEquals(1, list.getChildCount());
        } finally {
            StandIn.server().purchases.setOfflineDevicesFailing(false);
        }
    }
}
