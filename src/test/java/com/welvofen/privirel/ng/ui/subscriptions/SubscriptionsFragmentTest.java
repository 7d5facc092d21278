package com.welvofen.privirel.ng.ui.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsFragmentTest {

    /** The app from its start, signed in when a user is given, on the subscriptions tab of the drawer. */
    public static Activity openSubscriptions(String username, String password) throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        StandIn.select();
        // Entertainment Package is watchable on smart TVs only. The app reads this once a process, for the first card
        // it shows, so every test that shows the cards publishes it.
        FirebaseRemoteConfig.getInstance().publish("platform_availability_map", "[{\"productId\": 1, \"platforms\": {"
                + "\"smarttv\": {\"usable\": true}, \"mobile\": {\"usable\": false}, \"online\": {\"usable\": false}, \"stb\": {\"usable\": false}}}]");
        // Loaded after publishing, so the platform map is already in the config when AppStart
        // leads to the first card being shown.
        RemoteConfig.getInstance().loadRemoteConfig(true);
        // A null username leaves the app signed out, which the platform icon test relies on.
        if (username != null) {
            SignIn.as(username, password);
        }
        Activity main = AppStart.launch();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_subscriptions, 0);
        // list(main) is null until the tab's view exists, so it is checked before its adapter is
        // read.
        Wait.until(() -> list(main) != null && list(main).getAdapter().getItemCount() > 1);
        return main;
    }

    public static RecyclerView list(Activity main) {
        Fragment tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main);
        // Null when the main container holds another fragment, or the subscriptions fragment has
        // no view yet, which lets callers poll it before the tab is ready.
        return tab instanceof SubscriptionsFragment && tab.getView() != null ? tab.getView().findViewById(R.id.recycler) : null;
    }

    /** The card of the list that shows this title, scrolled into view; null if there is none. */
    public static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each position and idling the main looper makes the RecyclerView lay out
            // that item, so a card that is off screen becomes findable; the search stops at the
            // first match.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View view = Views.withText(list, title);
            if (view != null) {
                // Climbs from the matching text view to the list's direct child, which is the
                // whole card.
                while (view.getParent() != list) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        // Reached only after every position has been scrolled to without a match, with the list
        // left at its last item.
        return null;
    }

    @Test
    public void endASubscriptionAfterConfirming() throws Exception {
        Activity main = openSubscriptions("anna", "anna-pass");
        RecyclerView list = list(main);
        Wait.until(() -> card(list, "Entertainment Package") != null && card(list, "Sport") != null);

        assertNotNull(card(list, "Privirel TV"));
        assertNotNull(Views.withText(card(list, "Set-top box 4K"), "MAC: 00:1A:2B:3C:4D:01"));
        assertNotNull(card(list, "HBO Max"));
        assertNotNull(card(list, "Entertainment Package").findViewById(R.id.action_button));
        card(list, "Sport").findViewById(R.id.end_subscription_button).performClick();
        // The latest dialog is taken to be the confirmation that the click just opened, and its OK
        // button confirms the ending.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_ok_button).performClick();

        // The card is looked up again on each check instead of being kept from before the click,
        // so a row the adapter has rebound is still read.
        Wait.until(() -> card(list, "Sport").findViewById(R.id.end_subscription_button).getVisibility() == View.GONE);
        // Only the ended subscription loses its button; another subscription still shows it.
        assertEquals(View.VISIBLE, card(list, "HBO Max").findViewById(R.id.end_subscription_button).getVisibility());
    }

    @Test
    public void platformIconsTellWhereAProductIsWatchable() throws Exception {
        // Null credentials skip sign-in, so the product card and its icons are expected for a
        // signed-out user as well.
        Activity main = openSubscriptions(null, null);
        RecyclerView list = list(main);
        Wait.until(() -> card(list, "Entertainment Package") != null);

        View product = card(list, "Entertainment Package");
        // The published map has smarttv usable and online not usable, which gives these two
        // descriptions.
        assertEquals("Watchable on smart TVs", product.findViewById(R.id.device_smarttv).getContentDescription().toString());
        assertEquals("Not watchable in the browser", product.findViewById(R.id.device_online).getContentDescription().toString());
    }
}
