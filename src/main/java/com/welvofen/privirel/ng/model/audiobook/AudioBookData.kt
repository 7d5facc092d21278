/*
 * Pairs a content id with a playback position in milliseconds, and toString renders both.
 */
package com.welvofen.privirel.ng.model.audiobook

class AudioBookData
{
    var id: String
    var playPositionMs = 0

    constructor()
    {
        // Empty id, with the position left at its default of zero.
        id = ""
    }

    constructor(contentId: String, playPositionMs: Int)
    {
        id = contentId
        this.playPositionMs = playPositionMs
    }

    override fun toString(): String
    {
        val builder = StringBuilder()
        builder.append("AudioBookData: ")
            .append(id)
            .append(", ")
            .append(playPositionMs)
        return builder.toString()
    }
}
