package privirel.ng.data.authentication;

import java.util.List;

/**
 * An interface for UI elements that allow users to select items from a list
 */
public interface ListPicker<T> {
    /**
     * Implementations show the options and report the outcome through the callback, either a
     * selection or a cancellation.
     */
    void options(List<T> options, ListPickerCallback listPickerCallback);
}
