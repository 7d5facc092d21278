package privirel.ng.data;

import java.util.List;

import privirel.ng.data.rapi.Recording;

/**
 * One page of the recycle bin, with the total number of recordings in the bin and the quota their
 * restoring would need.
 */
public class RecycleBinResponse {
    /**
     * This holds only the current page. Use total, not the list's size, for the bin's count.
     */
    private List<Recording> recordings;
    private int requiredQuota;
    private int total;

    public List<Recording> getRecordings() {
        return recordings;
    }

    public int getRequiredQuota() {
        return requiredQuota;
    }

    public int getTotal() {
        return total;
    }
}
