/*
 * Holds the user section of usage payloads. Its fields are package-private so PlayerUsageStats can
 * read them when merging.
 */
package privirel.ng.data.usagestats;

public class User {
    final String credentialsType;
    final String credentialsValue;
    final String clientVersion;
    final String deviceId;
    final String clientType;

    /**
     * This constructor needs a non-null id because toString is called on it. It leaves the device
     * id null.
     */
    User(Long userId, String credentialsType, String clientType, String clientVersion) {
        this.credentialsType = credentialsType;
        this.credentialsValue = userId.toString();
        this.clientVersion = clientVersion;
        this.deviceId = null;
        this.clientType = clientType;
    }

    /**
     * This constructor always leaves clientVersion null.
     */
    User(String credentialsValue, String credentialsType, String clientType, String deviceId) {
        this.credentialsType = credentialsType;
        this.credentialsValue = credentialsValue;
        this.clientType = clientType;
        this.deviceId = deviceId;
        this.clientVersion = null;
    }
}
