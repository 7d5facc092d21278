/*
 * Abstract base for recording list entries: it keeps the Recording given at construction, and
 * subclasses supply the name to display.
 */
package com.welvofen.privirel.ng.ui.recordings;

import privirel.ng.data.rapi.Recording;

public abstract class BaseRecordingItem {
    private final Recording recording;

    public BaseRecordingItem(Recording rec) {
        recording = rec;
    }

    public Recording getRecording() {
        return recording;
    }

    public abstract String getName();
}
