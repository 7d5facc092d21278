/*
 * Checks that the consent switch in settings stops analytics hits. The test starts the app, opens
 * settings from the navigation drawer, and sends one event, which the tracker holds as its last
 * hit. It then flips the switch and sends another event; the last hit must stay the first one.
 */
package com.welvofen.privirel.ng.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;
import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.welvofen.privirel.ui.PrivirelApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void hitsStopWhenTheUserTurnsAnalyticsOffInSettings() {
        MainActivity home = PrivirelApplicationTest.startApp().get();
        // The same tracker object is read before and after the switch, so any recorded send would
        // replace its last hit.
        Tracker tracker = PrivirelApplication.getInstance().getTracker();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity settings = Robolectric.buildActivity(GenericDialogFragmentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Analytics.event("Settings", "open").send();
        // "&ea" holds the hit's event action, here "open".
        assertEquals("open", tracker.getLastHit().get("&ea"));

        // One click is assumed to turn analytics from on to off; isAnalyticsAllowed confirms that
        // below.
        settings.findViewById(R.id.ga_consent_switch).performClick();
        Analytics.event("Settings", "analytics off").send();

        assertFalse(SettingsUtil.isAnalyticsAllowed(home));
        // The last hit is still "open": the "analytics off" event sent after the switch was not
        // recorded.
        assertEquals("open", tracker.getLastHit().get("&ea"));
    }
}
