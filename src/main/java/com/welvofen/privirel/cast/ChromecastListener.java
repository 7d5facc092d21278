/*
 * Groups three callback interfaces for a cast session: content changes and completion, session
 * readiness or disconnect, and receiver volume level.
 */
package com.welvofen.privirel.cast;

public interface ChromecastListener {

    interface ContentStatus {
        void castContentChanged(String contentId);
        void castStatusUpdated();
        void castFinished();
    }

    interface SessionStatus {
        void readyToCast(boolean available);
        void castDisconnected();
    }

    interface Volume {
        void volumeChanged(double volumeLevel);
    }
}
