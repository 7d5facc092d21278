/*
 * Exception carrying a numeric error code and a message, with helpers that classify two specific
 * failures.
 */
package privirel.model;

public class ResolveError extends Exception {
    public int errorCode;
    public String errorMessage;

    public ResolveError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isGeoblockError() {
        // Geoblock requires status 403 with the marker anywhere in the message, whereas the
        // handshake check requires code 0 and an exact message match.
        return errorCode == 403 && errorMessage != null && errorMessage.contains("stream_playback_geoblocked");
    }

    public boolean isSSLHandshakeError() {
        return errorCode == 0 && errorMessage != null && errorMessage.equals("ssl_handshake_error");
    }
}
