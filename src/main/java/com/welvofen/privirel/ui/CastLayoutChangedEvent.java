package com.welvofen.privirel.ui;

/**
 * Sticky EventBus event with the height in pixels that the cast mini controller takes at the
 * bottom of the screen; 0 when it is not shown.
 */
public class CastLayoutChangedEvent {
    public final int height;

    public CastLayoutChangedEvent(int height) {
        // The event never changes, so a later subscriber to the sticky copy reads the same height.
        this.height = height;
    }
}
