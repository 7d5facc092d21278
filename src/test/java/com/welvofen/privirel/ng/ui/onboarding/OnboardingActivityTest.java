/*
 * Checks that a fresh install launches OnboardingActivity, whose ViewPager2 pages are fragments
 * found by the tags ViewPager2's fragment adapter gives them, "f" plus the item id. The test reads
 * the welcome title, advances the pager with Next, and checks that the last page shows the login
 * button and hides Next. Skip then marks onboarding completed and starts MainActivity, and a
 * second launch goes straight to MainActivity.
 */
package com.welvofen.privirel.ng.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void aNewInstallIsOnboardedOnceThenStartsAtHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.select();

        Activity first = AppStart.launch();
        assertTrue(first instanceof OnboardingActivity);
        FragmentManager pages = ((FragmentActivity) first).getSupportFragmentManager();
        // Waits for f2's view so that requireView on any of the three pages below does not throw
        // because a view has not been created yet.
        Wait.until(() -> pages.findFragmentByTag("f2") != null && pages.findFragmentByTag("f2").getView() != null);
        View welcome = pages.findFragmentByTag("f0").requireView();
        assertEquals("Welcome", ((TextView) welcome.findViewById(R.id.title)).getText().toString());
        Views.tap(welcome.findViewById(R.id.next));
        // Positions count from 0, so 1 is the second page.
        assertEquals(1, ((ViewPager2) first.findViewById(R.id.pager)).getCurrentItem());
        // The last page offers logging in instead of the arrows.
        View last = pages.findFragmentByTag("f2").requireView();
        assertEquals(View.VISIBLE, last.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.next).getVisibility());

        // Skip is tapped on f1, the page that Next just moved to.
        Views.tap(pages.findFragmentByTag("f1").requireView().findViewById(R.id.skip));
        assertTrue(SettingsUtil.isOnboardingCompleted(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second launch shows that the completed flag was saved.
        assertTrue(AppStart.launch() instanceof MainActivity);
    }
}
