/*
 * Read-only snapshot of a content item's download: request, progress, state, bytes, and pending or
 * terminal flags.
 */
package com.welvofen.privirel.ng.model.download

import com.google.android.exoplayer2.offline.DownloadRequest

data class OfflineDownload (val contentId: String, val request: DownloadRequest?, val downloadPercentage: Float, val state: Int, val bytesDownloaded: Long, val isTerminalState: Boolean, val requestPending: Boolean)
