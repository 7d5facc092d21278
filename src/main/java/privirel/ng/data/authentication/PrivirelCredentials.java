/*
 * Wrapper around a list of PrivirelCredential. The getter returns the held list itself, which is
 * null until one is set.
 */
package privirel.ng.data.authentication;

import java.util.ArrayList;

public class PrivirelCredentials {

    private ArrayList<PrivirelCredential> credentials;

    public ArrayList<PrivirelCredential> getCredentials() {
        return credentials;
    }

    public void setCredentials(ArrayList<PrivirelCredential> credentials) {
        this.credentials = credentials;
    }
}
