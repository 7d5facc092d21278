/*
 * Builds a list of OfflineDownload from a mixed collection: ExoPlayer Download objects are
 * converted, OfflineDownload items are kept as they are, and anything else, nulls included, is
 * dropped.
 */
package com.welvofen.privirel.ng.ui.offline

import com.welvofen.privirel.ng.model.PrivirelDownloadManager
import com.welvofen.privirel.ng.model.download.OfflineDownload
import com.google.android.exoplayer2.offline.Download

class DownloadList(l: Collection<Any?>) : ArrayList<OfflineDownload>(
    l.mapNotNull {
        when (it) {
            is Download -> {
                // The contentId comes from the download manager, and requestPending always starts
                // false for converted entries.
                OfflineDownload(
                    contentId = PrivirelDownloadManager.getContentIdForDownload(it).toString(),
                    request = it.request,
                    downloadPercentage = it.percentDownloaded,
                    state = it.state,
                    bytesDownloaded = it.bytesDownloaded,
                    isTerminalState = it.isTerminalState,
                    requestPending = false,
                )
            }
            is OfflineDownload -> it
            else -> null
        }
    }
) {
    // Matches by request id rather than by equals, so an element whose request id is null matches
    // the first entry whose request id is also null; with no match the result is -1.
    override fun indexOf(element: OfflineDownload): Int {
        for (i in 0 until this.size) {
            if (element.request?.id == this[i].request?.id) {
                return i
            }
        }
        return -1
    }
}
