/*
 * dispatch() builds LinkDispatcherActivity with an ACTION_VIEW intent for a link and returns the
 * intent it starts, which the test then builds as the target activity. An ext-login link for an
 * unknown partner shows the partner_unknown layout, whose button opens the store page for the
 * app's own package. After sign-in, a second link opens MainActivity; its ok button and the
 * popup's OK start an activity with a url extra. The test fetches that URL expecting HTTP 200,
 * then asks the REST API for the partner account status and expects it to be active.
 */
package com.welvofen.privirel.ng.ui.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.deeplink.LinkDispatcherActivity;
import com.welvofen.privirel.ng.ui.login.AccountLoginActivity;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import privirel.ng.data.partnerapi.EvvAccountStatus;

@RunWith(RobolectricTestRunner.class)
public class PartnerActivationTest {

    @Test
    public void anUnknownPartnerIsRefusedAndTheViaplayTabActivatesAWaitingViaplayAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Completing onboarding lets launches reach MainActivity rather than OnboardingActivity.
        SettingsUtil.setOnboardingCompleted(app);
        StandIn.select();
        AppStart.launch();

        Activity partnerLogin = Robolectric.buildActivity(AccountLoginActivity.class,
                dispatch("x-elisaviihde://ext-login?partner=acme&return_url=https%3A%2F%2Facme.example%2Fdone")).setup().get();
        assertEquals(View.VISIBLE, partnerLogin.findViewById(R.id.partner_unknown_layout).getVisibility());
        partnerLogin.findViewById(R.id.open_store_button).performClick();
        // The store link is built from the app's own package name, so it follows any change to the
        // application id.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(partnerLogin).getNextStartedActivity().getDataString());

        // Sign-in comes after the unknown-partner check, so that check runs signed out.
        SignIn.as("anna", "anna-pass");

        Activity viaplay = Robolectric.buildActivity(MainActivity.class, dispatch("x-elisaviihde://viaplay")).setup().get();
        Wait.until(() -> viaplay.findViewById(R.id.ok) != null);
        viaplay.findViewById(R.id.ok).performClick();
        // The latest dialog is the popup that the ok tap opened; its OK button starts the activity
        // read next.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_ok_button).performClick();
        String page = shadowOf(viaplay).getNextStartedActivity().getStringExtra("url");
        // A real HttpURLConnection is opened, so the page URL must point at something that answers
        // during the test.
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());

        // The one-element array lets the lambda store the result, since a lambda can only capture
        // effectively final locals.
        EvvAccountStatus[] status = new EvvAccountStatus[1];
        PrivirelApplication.getInstance().getRestAPI().getViaplayAccountStatus().subscribe(s -> status[0] = s);
        // Polls until the subscriber has run, whatever thread delivers the status.
        Wait.until(() -> status[0] != null);
        assertTrue(status[0].isActive());
    }

    /**
     * create() is enough for the dispatcher to start its target. getNextStartedActivity returns
     * null if it started nothing.
     */
    private static Intent dispatch(String link) {
        Activity dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        return shadowOf(dispatcher).getNextStartedActivity();
    }
}
