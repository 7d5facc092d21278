/*
 * Holds one Playable in a public final field, set by the constructor.
 */
package com.welvofen.privirel.ng.ui.recordings;

import privirel.ng.data.Playable;

public class PlayableBookmarkUpdated {

    public final Playable playable;

    public PlayableBookmarkUpdated(Playable playable) {
        this.playable = playable;
    }
}
