/*
 * Checks that an expired access token is replaced when the app returns to the foreground. The test
 * captures the token and account information after startup. It subscribes to NetworkObserver's
 * network errors, backgrounds the app and expires the tokens on the server. After resuming, it
 * waits for a new token and a new account object. The credentials must still be present and no
 * network error may have been emitted.
 */
package privirel.ng.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.NetworkObserver;
import com.welvofen.privirel.ui.PrivirelApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.ng.data.AccountInformation;

@RunWith(RobolectricTestRunner.class)
public class PrivirelAuthenticatorTest {

    @Test
    public void expiredAccessTokenIsRefreshedOnReturnToForeground() throws Exception {
        SignIn.as("anna", "anna-pass");
        ActivityController<MainActivity> home = PrivirelApplicationTest.startApp();
        CredentialManager credentials = CredentialManager.getInstance(home.get());
        String token = credentials.getAuthentication().getAccessToken();
        AccountInformation account = credentials.getAccountV2Information();
        List<Throwable> errors = new ArrayList<>();
        // Every network error emitted from here on is collected, so the final assert can require
        // that none were.
        NetworkObserver.getInstance().networkError().subscribe(errors::add);

        home.pause().stop();
        StandIn.server().expireAccessTokens();
        home.start().resume();
        // The account check uses reference inequality, so it holds only once a new
        // AccountInformation object has been stored.
        Wait.until(() -> !token.equals(credentials.getAuthentication().getAccessToken())
                && credentials.getAccountV2Information() != account);

        assertNotNull(credentials.getCredentials());
        assertEquals(List.of(), errors);
    }
}
