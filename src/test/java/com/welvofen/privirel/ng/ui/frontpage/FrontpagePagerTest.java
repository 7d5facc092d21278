package com.welvofen.privirel.ng.ui.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.player.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FrontpagePagerTest {

    @Test
    public void homeShowsTheFrontPageSectionsAndOpensTheirItems() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);
        StandIn.select();

        // Logged out: the rental films and the news from the stand-in, no live channels, and the login prompt.
        View home = AppStart.launch().getWindow().getDecorView();
        waitAtTop(home, () -> Views.withText(home, "Ice hockey finals live") != null
                && Views.withText(home, "The Long Harbour") != null);
        assertNull(Views.withText(home, "Live now"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_prompt).getVisibility());
        Views.tap(Views.withText(home, "Ice hockey finals live"));
        Intent news = shadowOf(app).getNextStartedActivity();
        assertEquals(GenericDialogFragmentActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("news-1", news.getStringExtra("key_bulletin_id"));

        // Logged in: the channels on now, and a channel plays when tapped.
        SignIn.as("anna", "anna-pass");
        Activity activity = AppStart.launch();
        View loggedIn = activity.getWindow().getDecorView();
        waitAtTop(loggedIn, () -> Views.withText(loggedIn, "Live now") != null
                && Views.withText(loggedIn, app.getString(R.string.fp_latest_recordings_title)) != null);
        assertEquals(View.GONE, loggedIn.findViewById(R.id.login_prompt).getVisibility());
        View liveTitle = (View) Views.withText(loggedIn, "Live now").getParent();
        ViewGroup sections = (ViewGroup) liveTitle.getParent();
        ViewGroup channels = (ViewGroup) sections.getChildAt(sections.indexOfChild(liveTitle) + 1);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier starts are not this tap's
        }
        Views.tap(channels.getChildAt(0));
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Waits with the home list at its top: a section whose data comes after a section below it is in view goes in
     * above the top row, where a user scrolls up to it.
     */
    private static void waitAtTop(View home, BooleanSupplier shown) throws InterruptedException {
        RecyclerView list = (RecyclerView) ((ViewGroup) home.findViewById(R.id.pager)).getChildAt(0);
        Wait.until(() -> {
            list.scrollToPosition(0);
            return shown.getAsBoolean();
        });
    }
}
