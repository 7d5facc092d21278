/*
 * Stand-in for androidx.room:room-rxjava3 (not served here): the one member the Room DAOs call.
 * Like Room's, the Single runs the query when subscribed and fails when the query gives no result.
 */
package androidx.room.rxjava3;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Single;

public final class RxRoom {
    private RxRoom() {
    }

    public static <T> Single<T> createSingle(Callable<? extends T> callable) {
        return Single.fromCallable(callable);
    }
}
