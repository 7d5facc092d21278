package com.welvofen.privirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.ui.login.AccountLoginActivity;
import com.welvofen.privirel.ng.ui.login.AccountLoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import privirel.model.CredentialManager;

@RunWith(RobolectricTestRunner.class)
public class PrivirelApplicationTest {

    @Test
    public void refusedSessionForcesLogoutOnReturnToForeground() throws Exception {
        ActivityController<MainActivity> home = AccountLoginActivityTest.logIn("anna", "anna-pass");
        CredentialManager credentials = CredentialManager.getInstance(home.get());

        NetworkObserver.getInstance().networkError().subscribe(t -> { System.out.println("XX error " + t + " cause " + t.getCause() + " msg " + privirel.RetrofitUtil.getErrorMessage(t)); });
        home.pause().stop();
        StandIn.server().revokeSessions();
        home.start().resume();
        System.out.println("XX resumed");
        try {
            Wait.until(() -> credentials.getCredentials() == null);
        } finally {
            System.out.println("XX creds " + credentials.getCredentials() + " auth " + credentials.getAuthentication());
        }

        assertNull(credentials.getAuthentication());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
