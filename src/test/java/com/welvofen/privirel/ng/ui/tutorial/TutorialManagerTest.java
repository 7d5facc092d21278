/*
 * Checks that the home screen's upcoming tip and the "what's new" slides each show only once. The
 * stored tutorial version is set to 22 before the first launch, and the test expects both to
 * appear on that launch. It then pages the slides forward and taps the dismiss text. After
 * TutorialManager.reset() and a second launch, the test expects neither the tip text nor a
 * fragment tagged "tutorial".
 */
package com.welvofen.privirel.ng.ui.tutorial;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.ng.model.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TutorialManagerTest {

    @Test
    public void theHomeTipAndWhatsNewShowOnceEach() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);
        StandIn.select();
        // Updated from a version whose "what's new" slides were older.
        app.getSharedPreferences("TUTORIAL_SETTINGS_ENTRY", 0).edit().putInt("TUTORIAL_VERSION_KEY", 22).commit();
        // The tip's text is read from resources, so the lookups below match the text the app
        // itself shows.
        String tip = app.getString(R.string.tutorial_frontpage_upcoming);

        FragmentActivity home = (FragmentActivity) AppStart.launch();
        View root = home.getWindow().getDecorView();
        // The tip is posted to show once the tabs have been laid out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(Views.withText(root, tip));
        // requireView() throws if the "tutorial" fragment has no view, so a missing slide view
        // fails the test here.
        View whatsNew = home.getSupportFragmentManager().findFragmentByTag("tutorial").requireView();
        assertNotNull(Views.withText(whatsNew, app.getString(R.string.new_feature_title_1)));
        // Pages forward once in the slides before the dismiss text is tapped.
        Views.tap(whatsNew.findViewById(R.id.regs_tutorial_right_button));
        Views.tap(Views.withText(root, app.getString(R.string.tutorial_dismiss)));

        // The shown tips are read again from the user's own file.
        TutorialManager.reset();
        // The second launch runs in the same process after reset(), so anything found below would
        // have to come from what the first run stored.
        FragmentActivity again = (FragmentActivity) AppStart.launch();
        View againRoot = again.getWindow().getDecorView();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Views.withText(againRoot, tip));
        // A null fragment means the slides were not added on this launch.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("tutorial"));
    }
}
