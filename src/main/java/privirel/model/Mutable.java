package privirel.model;

/**
 * Holder for a value that a lambda or anonymous class can change.
 */
public class Mutable<T> {
    /**
     * Null until set. Access is not synchronized.
     */
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
