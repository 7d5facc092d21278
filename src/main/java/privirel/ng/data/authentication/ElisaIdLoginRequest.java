/*
 * Login request body that copies the type-specific username into accountId and the password from
 * Credentials.
 */
package privirel.ng.data.authentication;

import privirel.ng.data.Credentials;

public class ElisaIdLoginRequest {
    final String accountId;
    final String password;

    public ElisaIdLoginRequest(Credentials credentials) {
        this.accountId = credentials.getTypeSpecificUsername();
        this.password = credentials.getPassword();
    }
}
