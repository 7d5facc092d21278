package privirel.model;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * Global RxJava error handler for errors that have no subscriber left to receive them, such as a
 * network call failing after its subscriber was disposed. They are logged instead of crashing the
 * app.
 */
public class RxErrorHandler implements Consumer<Throwable> {
    private static final String TAG = "RxErrorHandler";

    @Override
    public void accept(Throwable throwable) {
        // Unwraps to log the real error. The wrapper is kept when it has no cause.
        if (throwable instanceof UndeliverableException && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        // The error is only logged, never rethrown, so RxJava's default crash does not happen.
        Utility.Log.e(TAG, "Undeliverable error: %s", throwable, throwable);
    }
}
