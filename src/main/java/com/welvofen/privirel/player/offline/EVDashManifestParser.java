package com.welvofen.privirel.player.offline;

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

/**
 * DASH manifest parser for downloads. The same parser is given to the DownloadHelper's media
 * source and to the DashDownloader, so the stream keys chosen at preparation index the same
 * periods, adaptation sets and representations the downloader sees.
 */
public class EVDashManifestParser extends DashManifestParser {

    /**
     * Adds no state or parsing of its own, so every instance parses a manifest exactly like the
     * stock parser.
     */
    public EVDashManifestParser() {
        super();
    }
}
