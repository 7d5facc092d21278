/*
 * Identifies a user by client type and by a credentials type and value pair.
 */
package privirel.ng.mediamorph.data;

public class User {

	private String clientType;
	private String credentialsType;
	private String credentialsValue;

	public String getClientType() {

		return clientType;
	}

	public String getCredentialsType() {

		return credentialsType;
	}

	public String getCredentialsValue() {

		return credentialsValue;
	}

}
