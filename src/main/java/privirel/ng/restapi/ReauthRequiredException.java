package privirel.ng.restapi;

/**
 * Thrown when the stored authentication can no longer be renewed and the user has to log in again.
 */
public class ReauthRequiredException extends RuntimeException {
    private final String errorMessage;

    public ReauthRequiredException() {
        super();
        // Both the exception message and errorMessage are null here.
        this.errorMessage = null;
    }

    public ReauthRequiredException(Throwable cause, String errorMessage) {
        // The server's error message also becomes the exception message.
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    /**
     * The error message the server gave, such as "access_denied", or null.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
