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
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionDetailsFragment;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionsFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /** Opens the product's details from its card on the subscriptions tab and taps Subscribe there. */
    private static View subscribe(Activity main, String product) throws Exception {
        SubscriptionsFragmentTest.card(SubscriptionsFragmentTest.list(main), product).findViewById(R.id.action_button).performClick();
        Wait.until(() -> details(main) != null && details(main).findViewById(R.id.action_button) != null);
        details(main).findViewById(R.id.action_button).performClick();
        return details(main);
    }

    private static View details(Activity main) {
        Fragment shown = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main);
        return shown instanceof SubscriptionDetailsFragment ? shown.getView() : null;
    }

    @Test
    public void paymentIsRefusedAsUnpaidAndGoesThroughOncePaid() throws Exception {
        Activity main = SubscriptionsFragmentTest.openSubscriptions("anna", "anna-pass");
        View details = subscribe(main, "Entertainment Package");
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Wait.until(() -> purchase.findViewById(R.id.pin_code) != null);
        EditText pin = purchase.findViewById(R.id.pin_code);
        View confirm = purchase.findViewById(R.id.confirm_button);
        TextView error = purchase.findViewById(R.id.error_text);

        pin.setText("1234");
        confirm.performClick();
        Wait.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(purchase.getString(R.string.purchase_error_generic), error.getText().toString());

        StandIn.server().purchases.setPaymentsPaid(true);
        try {
            pin.setText("1234");
            confirm.performClick();
            Wait.until(purchase::isFinishing);
        } finally {
            StandIn.server().purchases.setPaymentsPaid(false);
        }
        Wait.until(() -> details.findViewById(R.id.contract_id) != null);
        assertNull(details.findViewById(R.id.payment_options));
    }

    @Test
    public void guestIsAskedToLogInBeforeBuying() throws Exception {
        Activity main = SubscriptionsFragmentTest.openSubscriptions(null, null);
        subscribe(main, "Viaplay");

        assertNotNull(Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.login_prompt_dialog_title)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
