/*
 * Tracks whether any HTTP request is in flight and tells listeners about changes on the main
 * thread. OkHttp calls intercept on its own threads: it raises an atomic counter before passing
 * the request on and lowers it after, posting updateState to the main looper both times.
 * updateState reads the counter and notifies listeners only when the derived state flips, so a
 * burst of overlapping requests gives one WORKING and one IDLE.
 */
package com.welvofen.privirel.ui;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Counts the HTTP requests in progress and tells the listeners, on the main thread, whether the
 * app is waiting for the network.
 */
public class NetworkActivityMonitor implements Interceptor {

    public enum State {
        IDLE,
        WORKING,
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    private final Set<StateListener> listeners = new CopyOnWriteArraySet<>();
    private final AtomicInteger ongoingRequests = new AtomicInteger();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written only by updateState, which runs on the main looper.
     */
    private State state = State.IDLE;

    /**
     * The listener is told the current state at once, then each change.
     */
    public void addStateListener(StateListener listener) {
        listeners.add(listener);
        listener.onStateChanged(state);
    }

    public void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        ongoingRequests.incrementAndGet();
        // Posting instead of calling keeps every listener callback on the main thread, whatever
        // thread runs the request.
        handler.post(this::updateState);
        try {
            return chain.proceed(chain.request());
        } finally {
            // Runs in finally so a request that throws still lowers the count and cannot leave the
            // state at WORKING.
            ongoingRequests.decrementAndGet();
            handler.post(this::updateState);
        }
    }

    private void updateState() {
        // The count is read when the post runs, not when it was made. If a request starts and ends
        // before either post runs, both posts see 0, the state stays IDLE and listeners hear
        // nothing.
        State newState = ongoingRequests.get() > 0 ? State.WORKING : State.IDLE;
        if (newState != state) {
            state = newState;
            for (StateListener listener : listeners) {
                listener.onStateChanged(newState);
            }
        }
    }
}
