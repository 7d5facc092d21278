/*
 * Callbacks a player UI receives on completion or on an error.
 */
package com.welvofen.privirel.player;

interface PlayerUIListener {
    void finished();
    void onError(PlayerError error, String extra);
}
