/*
 * Checks that a launch after onboarding lands on MainActivity with a FrontpagePager fragment in
 * the R.id.main container.
 */
package com.welvofen.privirel.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.frontpage.FrontpagePager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheHomeTab() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());

        Activity activity = AppStart.launch();

        assertTrue(activity instanceof MainActivity);
        // Looks the fragment up by its container id, so whatever fragment currently occupies
        // R.id.main is checked.
        Fragment tab = ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main);
        assertTrue(tab instanceof FrontpagePager);
    }
}
