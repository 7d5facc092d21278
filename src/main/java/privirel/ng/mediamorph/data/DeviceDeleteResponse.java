package privirel.ng.mediamorph.data;

/**
 * Answer to removing an offline device; only its status is logged.
 */
public class DeviceDeleteResponse {
    private String status;

    @Override
    public String toString() {
        // Returns the bare status for logging, or null when the answer has none.
        return status;
    }
}
