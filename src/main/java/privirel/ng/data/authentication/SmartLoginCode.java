package privirel.ng.data.authentication;

/**
 * Device code and activation code used to start the Smart Login authentication process,
 * together with their expiration.
 */
public class SmartLoginCode {
    /**
     * Fields are filled only by deserialization; this class has no constructor or setters that
     * assign them.
     */
    private String activationCode;
    private String deviceCode;
    private long expiration;

    public String getActivationCode() {
        return activationCode;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    /**
     * The unit of this value is set by whatever data fills the field.
     */
    public long getExpiration() {
        return expiration;
    }

}
