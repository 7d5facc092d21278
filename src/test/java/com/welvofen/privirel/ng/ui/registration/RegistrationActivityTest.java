/*
 * Tests registration in RegistrationActivity against the StandIn server. The first test registers
 * a new account from the start screen, then identifies the user through a bank, after which the
 * screen goes on to PurchaseActivity. The second test checks that the identification step still
 * appears when the screen is stopped and restarted while it loads. Screens are built from the
 * intents the previous screen started. The bank's redirect is fetched over HTTP and handed to
 * LinkDispatcherActivity as the link a browser would open.
 */
package com.welvofen.privirel.ng.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.deeplink.LinkDispatcherActivity;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import privirel.model.CredentialManager;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @Test
    public void registerFromHomeThenIdentifyAtTheBankThenGoOnToThePurchase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);
        StandIn.select();
        Activity home = AppStart.launch();
        // The start screen's register button starts RegistrationActivity; its intent is taken from
        // the shadow and built into a live activity.
        home.findViewById(R.id.register_button).performClick();
        Intent registration = shadowOf(home).getNextStartedActivity();
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, registration).setup().get();
        Wait.until(() -> activity.findViewById(R.id.registration_group).getVisibility() == View.VISIBLE);

        type(activity, R.id.first_name, "Carl");
        type(activity, R.id.last_name, "Berg");
        type(activity, R.id.email, "carl@example.com");
        // A username the server already holds is submitted first, so registration is refused with
        // an error on the username field.
        type(activity, R.id.username, "anna@STANDIN");
        type(activity, R.id.password, "secret1");
        type(activity, R.id.password_repeat, "secret1");
        ((CheckBox) activity.findViewById(R.id.registration_agreement_checkbox)).setChecked(true);
        activity.findViewById(R.id.register_button).performClick();
        TextInputLayout username = activity.findViewById(R.id.username_layout);
        // The error appears only after the server answers, so it is polled for; its text is then
        // checked for an expected name.
        Wait.until(() -> username.getError() != null);
        assertTrue(username.getError().toString().contains("anna2"));

        // With a free username registration succeeds, the identification group shows, and the
        // stored username is the part before the @.
        type(activity, R.id.username, "carl@STANDIN");
        activity.findViewById(R.id.register_button).performClick();
        Wait.until(() -> activity.findViewById(R.id.tunnistus_group) != null
                && activity.findViewById(R.id.tunnistus_group).getVisibility() == View.VISIBLE);
        assertEquals("carl", CredentialManager.getInstance(app).getCredentials().getUsername());

        RecyclerView banks = activity.findViewById(R.id.banks);
        type(activity, R.id.street_address, "Main Street 1");
        // The bank list stays empty while the zip code has four digits and fills with two banks
        // once it has five.
        type(activity, R.id.zip_code, "0010");
        type(activity, R.id.city, "Helsinki");
        assertEquals(0, banks.getAdapter().getItemCount());
        type(activity, R.id.zip_code, "00100");
        assertEquals(2, banks.getAdapter().getItemCount());
        // The first row is created and bound directly through the adapter, then clicked, which
        // starts a browser intent carrying the bank's url.
        RecyclerView.ViewHolder firstBank = banks.getAdapter().createViewHolder(banks, 0);
        banks.getAdapter().bindViewHolder(firstBank, 0);
        firstBank.itemView.performClick();
        // A one-element array lets the polling lambda keep the intent it consumed.
        Intent[] browser = new Intent[1];
        Wait.until(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // The bank's page sends the browser back to the app's identification-return link.
        HttpURLConnection bank = (HttpURLConnection) new URL(browser[0].getStringExtra("url")).openConnection();
        // Redirects are not followed, so the Location header holds the app's return link instead
        // of being fetched.
        bank.setInstanceFollowRedirects(false);
        Uri back = Uri.parse(bank.getHeaderField("Location"));
        // Only create() runs on the dispatcher; the wait then expects the registration screen to
        // show the result and the user to be strongly authenticated.
        Robolectric.buildActivity(LinkDispatcherActivity.class, new Intent(Intent.ACTION_VIEW, back)).create();
        Wait.until(() -> activity.findViewById(R.id.tunnistus_result) != null
                && CredentialManager.getInstance(app).isStronglyAuthenticated());
        assertEquals(app.getString(R.string.identification_result_successful),
                ((TextView) activity.findViewById(R.id.tunnistus_result)).getText().toString());

        // Robolectric runs no animated vector drawable, so the result icon's animation never ends by itself.
        activity.tunnistusResultFinished();
        assertTrue(activity.isFinishing());
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void banksAppearWhenTheIdentificationScreenIsLeftAndReopenedWhileTheyLoad() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("ben", "ben-pass");
        // The stop and start between the first start and resume mirror leaving and reopening the
        // screen while banks load; the wait then expects the identification group to show.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).create().start();
        controller.stop().start().resume();
        RegistrationActivity activity = controller.get();
        Wait.until(() -> activity.findViewById(R.id.tunnistus_group).getVisibility() == View.VISIBLE);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
