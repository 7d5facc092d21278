package privirel.ng.hal;

import java.io.Serializable;

/**
 * Paging state of a paged HAL resource: the zero-based page number, the page size and the totals.
 */
public class Page implements Serializable {
    /**
     * There are no setters, so values missing from the data stay 0.
     */
    private int number;
    private int size;
    private long totalElements;
    private int totalPages;

    public int getNumber() {
        return number;
    }

    public int getSize() {
        return size;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
