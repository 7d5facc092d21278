/*
 * Signs a test user in as the login screen would. It points the app at the StandIn server, has
 * LoginManager log in as the user with "@STANDIN" appended, and idles the main looper until
 * CredentialManager holds credentials. If none arrive within 30 seconds, Wait.until throws
 * AssertionError.
 */
package com.welvofen.privirel;

import com.welvofen.privirel.ng.model.LoginManager;

import org.robolectric.RuntimeEnvironment;

import privirel.model.CredentialManager;
import privirel.ng.data.Credentials;

/** Signs in to the stand-in server through the app's LoginManager, as the login screen does. */
public final class SignIn {
    private SignIn() {
    }

    public static void as(String username, String password) throws Exception {
        StandIn.select();
        LoginManager.LoginListener listener = (result, credentials) -> { };
        LoginManager.getInstance().addLoginListener(listener);
        LoginManager.getInstance().login(new Credentials(username + "@STANDIN", password), true);
        Wait.until(() -> CredentialManager.getInstance(RuntimeEnvironment.getApplication()).hasCredentials());
        LoginManager.getInstance().removeLoginListener(listener);
    }
}
