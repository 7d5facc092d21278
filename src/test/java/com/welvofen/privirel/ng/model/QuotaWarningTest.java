/*
 * Checks the high-quota warning. Signed in as a user whose recordings nearly fill the quota, the
 * app is opened straight on the recordings view. The "quotadialog" fragment must appear, with the
 * high-quota alert strings as its title and message.
 */
package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuotaWarningTest {

    @Test
    public void nearlyFullQuotaIsWarnedOfOnTheRecordingsTab() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        // This account's recordings on the server are what bring the quota near its limit.
        SignIn.as("anna-family", "family-pass");
        // setup() takes the activity to resumed; the quota answer then comes through the main
        // looper, which Wait.until idles.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                IntentHelper.newRecordingsViewIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();

        // Three recordings take 295 of the user's 300 minutes: 98 % used, no whole hour left.
        Wait.until(() -> main.getSupportFragmentManager().findFragmentByTag("quotadialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("quotadialog");
        assertEquals(main.getString(R.string.quota_high_alert_title),
                ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        // The message takes the whole hours left: 300 − 295 = 5 minutes, and 5 / 60 rounds down to
        // 0.
        assertEquals(main.getString(R.string.quota_high_alert_message, 0),
                ((TextView) dialog.getView().findViewById(R.id.text)).getText().toString());
    }
}
