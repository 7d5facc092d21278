package privirel.ng.data.authentication;

/**
 * Interface for UI components to callback from choice selection events
 */
public interface ListPickerCallback {
    /**
     * Called with the chosen credential; cancelSelection is the alternative outcome.
     */
    void select(PrivirelCredential credential);

    void cancelSelection();
}
