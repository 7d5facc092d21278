package privirel.ng.hal;

import java.util.List;

// Helper class for collecting all the content of paged API calls.
public abstract class PagedDataAsyncResource<T> extends AsyncResource<List<T>> {

    /**
     * Appends in place and returns the same embedded list, not a copy, so successive pages
     * accumulate in one list.
     */
    List<T> add(List<T> data) {
        embedded.addAll(data);
        return embedded;
    }
}
