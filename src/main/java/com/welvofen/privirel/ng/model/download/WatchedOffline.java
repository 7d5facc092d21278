package com.welvofen.privirel.ng.model.download;

/**
 * Id of a downloaded item whose play position changed while offline; the position itself stays in
 * its DownloadData row.
 */
public class WatchedOffline {

    /**
     * The id is a DownloadData id. It is the primary key here, so each id is stored at most once.
     */
    private final String id;

    public WatchedOffline(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
