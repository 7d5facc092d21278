/*
 * Accepts one int; andThen null-checks its argument, then builds an i from both consumers.
 */
package j$.util.function;

import java.util.Objects;

public interface IntConsumer {
    void accept(int value);

    default IntConsumer andThen(IntConsumer intConsumer) {
        Objects.requireNonNull(intConsumer);
        return new i(this, intConsumer);
    }
}
