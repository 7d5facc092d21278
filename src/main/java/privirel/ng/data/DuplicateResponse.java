package privirel.ng.data;

import java.util.List;

import privirel.ng.data.rapi.Recording;

/**
 * Recordings reported as possible duplicates, together with the total the server counted.
 */
public class DuplicateResponse {
    private List<Recording> recordings;
    /**
     * This is the server's count; it is not computed from the recordings list.
     */
    private int total;

    public List<Recording> getRecordings() {
        return recordings;
    }

    public int getTotal() {
        return total;
    }
}
