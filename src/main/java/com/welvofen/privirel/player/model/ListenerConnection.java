package com.welvofen.privirel.player.model;

import androidx.annotation.NonNull;

/**
 * Holds a listener together with a flag telling whether it may still be notified.
 */
public class ListenerConnection {

    /**
     * Cleared to null by kill(), so callers must check isAlive before using it.
     */
    private Object listener;
    private boolean alive;

    ListenerConnection(final @NonNull Object listener) {
        this.listener = listener;
        this.alive = true;
    }

    public Object getListener() {
        return listener;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * One-way: after this isAlive stays false and the listener reference is released.
     */
    public void kill() {
        alive = false;
        listener = null;
    }
}
