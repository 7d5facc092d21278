/*
 * Holds two shared constant tables: a fixed array of subtree IDs and the content types allowed for
 * Chromecast playback. The class is abstract and has only static fields, so it is a holder and is
 * never instantiated directly.
 */
package com.welvofen.privirel.ng;

import privirel.ng.data.Playable;

public abstract class Constants {

    public static final long[] SUBS_LIB_SUPPORTED_SUBTREE_IDS = {
        426L,
        9223372036854775804L,
        9223372036854775803L
    };

    /**
     *  List of Content Types which can be played remotely on Chromecast
     */
    public static final Playable.ContentType[] CHROMECAST_ALLOWED_CONTENT = {
        Playable.ContentType.RECORDING,
        Playable.ContentType.LIVE_FTA,
        Playable.ContentType.LIVE_PAYTV,
        Playable.ContentType.WATCHABLE,
        Playable.ContentType.WATCHABLE_TRAILER,
        Playable.ContentType.WATCHABLE_EVENT,
        Playable.ContentType.CATCHUP,
        Playable.ContentType.WATCHABLE_TV_PROGRAM
    };
}
