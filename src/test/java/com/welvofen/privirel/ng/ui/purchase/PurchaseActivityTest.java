/*
 * Drives purchase flows end to end under Robolectric: a subscription bought from its details page,
 * a guest stopped by a login prompt, and a rental bought with a campaign code. Each test clicks
 * through real activities and fragments to reach the purchase screen. It then takes the intent the
 * previous screen started and builds PurchaseActivity from it, since Robolectric only records
 * started activities and does not launch them. Payments are refused until a test switches
 * StandIn.server().purchases to paid, and every switch is undone in a finally block so later tests
 * start unpaid. openPurchase and payOnce are public static so other tests can reuse them.
 */
package com.welvofen.privirel.ng.ui.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.mediamorph.ContentPagesTest;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionDetailsFragment;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionsFragmentTest;
import com.welvofen.privirel.ng.ui.vod.VodUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /** Opens the product's details from its card on the subscriptions tab and taps Subscribe there. */
    /** Taps the title page's purchase button and opens the purchase screen that it starts. */
    public static Activity openPurchase(Activity details) throws Exception {
        // The decor view spans the whole window, so the button is found wherever the layout places
        // it.
        View screen = details.getWindow().getDecorView();
        // Polls until a view with the purchase button's text exists, then looks it up again to tap
        // it, as it may not be in the tree yet when the details screen first shows.
        Wait.until(() -> Views.withText(screen, details.getString(R.string.purchase_button)) != null);
        Views.tap(Views.withText(screen, details.getString(R.string.purchase_button)));
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still returns it and consumes it.
        Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // setup() runs create, start, postCreate, resume and visible, so the returned screen is
        // ready for clicks.
        return Robolectric.buildActivity(PurchaseActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** Confirms the chosen offer with the PIN; the payment answers paid this once, by the test's own call. */
    public static void payOnce(Activity purchase) throws Exception {
        // The PIN field is polled for because it may not be in the view tree right after setup.
        Wait.until(() -> purchase.findViewById(R.id.pin_code) != null);
        // Paid is switched on before the click so the server's payment answer succeeds; the
        // finally block switches it off even if the wait fails, so no other test inherits a paid
        // server.
        StandIn.server().purchases.setPaymentsPaid(true);
        try {
            ((EditText) purchase.findViewById(R.id.pin_code)).setText("4321");
            purchase.findViewById(R.id.confirm_button).performClick();
            // The screen finishing itself is the only sign of a successful payment that this
            // method waits for.
            Wait.until(purchase::isFinishing);
        } finally {
            StandIn.server().purchases.setPaymentsPaid(false);
        }
    }

    /**
     * Taps the card's action button, waits for the details fragment with its own action button,
     * taps that, and returns the details view so later assertions can read it.
     */
    private static View subscribe(Activity main, String product) throws Exception {
        SubscriptionsFragmentTest.card(SubscriptionsFragmentTest.list(main), product).findViewById(R.id.action_button).performClick();
        // Both checks are needed: the details fragment can already be in R.id.main before its
        // action button is in the view tree.
        Wait.until(() -> details(main) != null && details(main).findViewById(R.id.action_button) != null);
        details(main).findViewById(R.id.action_button).performClick();
        return details(main);
    }

    /**
     * Returns null unless the fragment in R.id.main is a SubscriptionDetailsFragment, which lets
     * callers poll for the swap.
     */
    private static View details(Activity main) {
        Fragment shown = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main);
        return shown instanceof SubscriptionDetailsFragment ? shown.getView() : null;
    }

    @Test
    public void paymentIsRefusedAsUnpaidAndGoesThroughOncePaid() throws Exception {
        Activity main = SubscriptionsFragmentTest.openSubscriptions("anna-family", "family-pass");
        View details = subscribe(main, "Entertainment Package");
        // The Subscribe tap starts PurchaseActivity from the main activity, so its queued intent
        // is taken from main's shadow.
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Wait.until(() -> purchase.findViewById(R.id.pin_code) != null);
        EditText pin = purchase.findViewById(R.id.pin_code);
        View confirm = purchase.findViewById(R.id.confirm_button);
        TextView error = purchase.findViewById(R.id.error_text);

        // First attempt with payments unpaid: the server refuses it, and the screen stays open and
        // shows the generic purchase error.
        pin.setText("1234");
        confirm.performClick();
        Wait.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(purchase.getString(R.string.purchase_error_generic), error.getText().toString());

        // Second attempt with paid switched on: the same PIN goes through and the purchase screen
        // finishes.
        StandIn.server().purchases.setPaymentsPaid(true);
        try {
            pin.setText("1234");
            confirm.performClick();
            Wait.until(purchase::isFinishing);
        } finally {
            StandIn.server().purchases.setPaymentsPaid(false);
        }
        // Back on the details view, a contract id appears and the payment options are gone.
        Wait.until(() -> details.findViewById(R.id.contract_id) != null);
        assertNull(details.findViewById(R.id.payment_options));
    }

    @Test
    public void guestIsAskedToLogInBeforeBuying() throws Exception {
        // Null credentials open the subscriptions tab without a signed-in user.
        Activity main = SubscriptionsFragmentTest.openSubscriptions(null, null);
        subscribe(main, "Viaplay");

        // Subscribing without an account shows the login prompt dialog, and no activity is
        // started.
        assertNotNull(Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.login_prompt_dialog_title)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rentalRefusesAnExpiredCampaignCodeTakesARunningOneAndPlaysOncePaid() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("ben", "ben-pass");
        Activity details = ContentPagesTest.openDetails(ContentPagesTest.openTab(R.id.nav_rental, "The Long Harbour"), "The Long Harbour");
        View screen = details.getWindow().getDecorView();
        // The rental's details screen starts the purchase, so openPurchase takes the intent from
        // the application's shadow.
        Activity purchase = openPurchase(details);
        Wait.until(() -> purchase.findViewById(R.id.coupon) != null);
        TextView error = purchase.findViewById(R.id.error_text);

        ((EditText) purchase.findViewById(R.id.coupon)).setText("WINTER30");
        purchase.findViewById(R.id.apply).performClick();
        Wait.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(purchase.getString(R.string.redeem_code_error), error.getText().toString());

        ((EditText) purchase.findViewById(R.id.coupon)).setText("SPRING50");
        purchase.findViewById(R.id.apply).performClick();
        // The expected offer text is built from the same resource as the screen's, with the label,
        // the price 2.5 formatted by VodUtil, and 48, so the match does not depend on formatting.
        String offer = purchase.getString(R.string.rental_options_coupon, "Rent", VodUtil.convertDoubleToPrice(2.5), 48);
        Wait.until(() -> Views.withText(purchase.getWindow().getDecorView(), offer) != null);

        // Choosing the discounted offer and paying once closes the purchase screen; the details
        // screen, still reached through its decor view, then shows Watch.
        Views.tap(Views.withText(purchase.getWindow().getDecorView(), offer));
        payOnce(purchase);
        Wait.until(() -> Views.withText(screen, "Watch") != null);
    }
}
