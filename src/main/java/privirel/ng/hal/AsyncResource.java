/*
 * Lazily loads a resource and serves it as a Single that caches its value. It holds either an
 * embedded value or a self link. While no value is cached, subscribers are queued in a
 * copy-on-write array, and only the first one starts callApi. The resource subscribes to that call
 * itself and fans the outcome out to every queued subscriber. It is Serializable; the transient
 * API and concurrency state are rebuilt on deserialization.
 */
package privirel.ng.hal;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import privirel.ng.mediamorph.MediaMorphApi;

public abstract class AsyncResource<T> extends Single<T> implements SingleObserver<T>, Serializable {
    /**
     * Shared "no observers" array; onSuccess and onError swap it in, and remove returns it when
     * the last observer leaves.
     */
    static final AsyncResourceDisposable[] EMPTY = new AsyncResourceDisposable[0];
    protected transient MediaMorphApi api;
    protected T embedded;
    protected Link self;
    /**
     * Counts subscriptions made while no value is cached. Only the 0 to 1 step starts an API call,
     * and a result resets it to 0.
     */
    private transient AtomicInteger wip;
    private transient AtomicReference<AsyncResourceDisposable<T>[]> observers;

    public AsyncResource() {
        this.observers = new AtomicReference<>(EMPTY);
        this.wip = new AtomicInteger();
    }

    /**
     * Transient fields come back null from default deserialization, so the API is looked up again
     * from the application and fresh atomics are created.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        this.api = PrivirelApplication.getInstance().getViewApi().getApi();
        this.observers = new AtomicReference<>(EMPTY);
        this.wip = new AtomicInteger();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    /**
     * Lock-free append that copies the array with the new entry and retries until compareAndSet
     * wins, so concurrent adds are not lost. It always returns true.
     */
    boolean add(AsyncResourceDisposable<T> asyncResourceDisposable) {
        AsyncResourceDisposable<T>[] value;
        do {
            value = observers.get();
            int n = value.length;
            AsyncResourceDisposable[] updated = new AsyncResourceDisposable[n + 1];
            System.arraycopy(value, 0, updated, 0, n);
            updated[n] = asyncResourceDisposable;
            if (observers.compareAndSet(value, updated)) {
                break;
            }
        } while (true);
        return true;
    }

    protected abstract Single<T> callApi(String href);

    /**
     * Identity is the self link when one exists, otherwise the embedded value; hashCode follows
     * the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AsyncResource<?> that = (AsyncResource<?>) o;
        if (self != null) return Objects.equals(self, that.self);
        return Objects.equals(embedded, that.embedded);
    }

    /**
     * The cache is cleared only when a link exists to fetch again; a resource with only embedded
     * data keeps it.
     */
    public AsyncResource<T> forceRefresh() {
        if (self != null) {
            this.embedded = null;
        }
        return this;
    }

    public T getEmbedded() {
        return embedded;
    }

    public Link getLink() {
        return self;
    }

    @Override
    public int hashCode() {
        if (self != null) return Objects.hash(self);
        return Objects.hash(embedded);
    }

    public boolean isEmbedded() {
        return embedded != null;
    }

    /**
     * Valid means there is either a cached value or a link to load one from.
     */
    public boolean isValid() {
        return embedded != null || self != null;
    }

    public Observable<T> observe() {
        return toObservable();
    }

    @Override
    public void onError(Throwable e) {
        embedded = null;
        // Resetting wip before the observers are taken lets a subscriber that adds itself after
        // that start a fresh API call.
        wip.set(0);
        // getAndSet takes and clears the list in one step, so each waiting observer is signalled
        // at most once; disposed ones are skipped.
        for (AsyncResourceDisposable<T> d : observers.getAndSet(EMPTY)) {
            if (!d.isDisposed()) {
                d.observer.onError(e);
            }
        }
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(T embedded) {
        // The value is stored before wip is reset and the observers are drained, so a subscriber
        // arriving afterwards is served from the cache.
        this.embedded = embedded;
        wip.set(0);

        for (AsyncResourceDisposable<T> d : observers.getAndSet(EMPTY)) {
            if (!d.isDisposed()) {
                d.observer.onSuccess(embedded);
            }
        }
    }

    /**
     * Finds the entry by identity and rebuilds the array without it, retrying if another thread
     * changed the array first. It returns quietly when the array is empty or the entry is absent.
     */
    void remove(AsyncResourceDisposable<T> asyncResourceDisposable) {
        AsyncResourceDisposable<T>[] value;
        AsyncResourceDisposable<T>[] updated;
        do {
            value = observers.get();
            int n = value.length;

            if (n == 0) {
                return;
            }

            int j = -1;
            for (int i = 0; i < n; i++) {
                if (value[i] == asyncResourceDisposable) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }

            if (n == 1) {
                updated = EMPTY;
            } else {
                updated = new AsyncResourceDisposable[n - 1];
                System.arraycopy(value, 0, updated, 0, j);
                System.arraycopy(value, j + 1, updated, j, n - j - 1);
            }
        } while (!observers.compareAndSet(value, updated));
    }

    @Override
    protected void subscribeActual(SingleObserver observer) {
        // The observer gets its Disposable before any value, so it can cancel before delivery.
        AsyncResourceDisposable<T> ard = new AsyncResourceDisposable<>(observer, this);
        observer.onSubscribe(ard);
        // A cached value is delivered at once, without any network call.
        if (embedded != null) {
            if (!ard.isDisposed()) {
                observer.onSuccess(embedded);
            }
        } else {
            if (add(ard)) {
                // Covers a dispose that ran after onSubscribe but before add, when remove found
                // nothing to take out.
                if (ard.isDisposed()) {
                    remove(ard);
                }
            }

            // Requires self to be set whenever no embedded value exists.
            if (wip.getAndIncrement() == 0) {
                callApi(self.getHref()).subscribe(this);
            }
        }
    }

    /**
     * The inherited boolean is the disposed flag; compareAndSet makes dispose remove the entry
     * only once.
     */
    static class AsyncResourceDisposable<T> extends AtomicBoolean implements Disposable {
        final SingleObserver observer;
        final AsyncResource<T> parent;

        AsyncResourceDisposable(SingleObserver observer, AsyncResource<T> parent) {
            this.observer = observer;
            this.parent = parent;
        }

        @Override
        public void dispose() {
            if (compareAndSet(false, true)) {
                parent.remove(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return get();
        }
    }
}
