/*
 * Follows a bulletin deep link through to the guide. MainActivity, built with the bulletins
 * intent, must forward to GenericDialogFragmentActivity. The test builds that screen, waits for
 * the bulletin card to load and checks its body text. Tapping the card's open-guide action while
 * logged out must start MainActivity with the tab and channel extras.
 */
package com.welvofen.privirel.ng.ui.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.welvofen.privirel.R;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BulletinsFragmentTest {

    @Test
    public void aBulletinLinkShowsTheBulletinsAndTheirActionsOpenTheGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);
        StandIn.select();

        // As the "news" deep link starts the app.
        Robolectric.buildActivity(MainActivity.class, IntentHelper.newBulletinsIntent(app, "bulletins/news-2")).setup();
        // Read from the application's shadow, because no reference to the MainActivity is kept.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(GenericDialogFragmentActivity.class.getName(), shown.getComponent().getClassName());
        View bulletins = Robolectric.buildActivity(GenericDialogFragmentActivity.class, shown).setup().get()
                .getWindow().getDecorView();
        // Bulletins load asynchronously, so the title is polled before it is used.
        Wait.until(() -> Views.withText(bulletins, "New nature series") != null);
        // The title's parent is taken as the card, so the lookups below stay within this bulletin.
        View card = (View) Views.withText(bulletins, "New nature series").getParent();
        assertNotNull(Views.withText(card, "Wild Coasts starts on Nature Plus."));

        // Logged out, the channel has no live TV for this user: its guide opens instead.
        Views.tap(Views.withText(card, app.getString(R.string.bulletin_open_epg)));
        // Started by the card's open-guide action.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), guide.getComponent().getClassName());
        // The action must carry tab 1 and channel 3; -1 defaults would show a missing extra.
        assertEquals(1, guide.getIntExtra("goto_tab", -1));
        assertEquals(3, guide.getIntExtra("channel", -1));
    }
}
