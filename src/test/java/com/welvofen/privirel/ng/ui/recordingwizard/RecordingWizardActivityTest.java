/*
 * Checks that a series recorded from the recording wizard gets a recording rule. After onboarding
 * and sign-in, the wizard is built from its intent and started, and the record button in the row
 * of a listed series is read. Before the tap it shows the series label; after the tap its content
 * description changes to the one for editing a rule.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingWizardActivityTest {

    @Test
    public void seriesRecordedFromTheWizardGetsARecordingRule() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("eero", "eero-pass");
        RecordingWizardActivity wizard = Robolectric.buildActivity(RecordingWizardActivity.class,
                IntentHelper.newRecordingWizardIntent(RuntimeEnvironment.getApplication())).setup().get();
        View root = wizard.getWindow().getDecorView();
        Views.tap(wizard.findViewById(R.id.start_button));
        Wait.until(() -> Views.withText(root, "Harbour Lights") != null);

        // The button is found through the title's parent, taken to be the row holding both.
        Button record = ((View) Views.withText(root, "Harbour Lights").getParent()).findViewById(R.id.record_button);
        assertEquals(wizard.getString(R.string.record_button_series), record.getText().toString());
        Views.tap(record);
        // The row is looked up again on each poll, so the check still reads the live button if the
        // list rebinds its rows.
        Wait.until(() -> wizard.getString(R.string.record_button_edit_wildcard_content_desc).contentEquals(
                ((Button) ((View) Views.withText(root, "Harbour Lights").getParent()).findViewById(R.id.record_button)).getContentDescription()));
    }
}
