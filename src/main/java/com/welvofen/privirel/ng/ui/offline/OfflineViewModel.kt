package com.welvofen.privirel.ng.ui.offline

import android.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welvofen.privirel.ng.model.PrivirelDownloadManager
import com.welvofen.privirel.ng.model.download.DownloadData
import com.welvofen.privirel.ng.model.download.OfflineDownload
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.android.exoplayer2.offline.Download
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections
import java.util.Comparator

class OfflineViewModel : ViewModel() {

    private val mDisposable = CompositeDisposable()

    // Referencing to existing instance of DownloadManager
    private val privirelDownloadManager: PrivirelDownloadManager = PrivirelApplication.getInstance().privirelDownloadManager

    // Percentage of storage used by other than Privirel downloads out of total storage
    private val _usedStorage = MutableLiveData<Int>()
    val usedStorage: LiveData<Int> get() = _usedStorage

    // Percentage of all used storage out of total storage
    private val _privirelStorage = MutableLiveData<Int>()
    val privirelStorage: LiveData<Int> get() = _privirelStorage

    // All the downloads
    private val _downloads: MutableLiveData<DownloadList> by lazy {

        // Registering the listener here ties it to the first read of the list, so updates only
        // arrive once something has asked for downloads. onCleared removes it again.
        privirelDownloadManager.addListener(privirelDownloadManagerListener)
        MutableLiveData(DownloadList(privirelDownloadManager.downloads?.values ?: listOf()))
    }

    /**
     * The initial list is sorted only once, on first access. After that, only onDownloadChanged
     * re-sorts. Progress, license and pending updates keep the current order.
     */
    val downloads: LiveData<DownloadList> by lazy {

        // Sort downloads once
        _downloads.value?.let { sortDownloads(it, true) }

        _downloads
    }

    /**
     * Helper function to get season episode as a string S01E01 -> "001001", useful when sorting
     */
    private fun seasonAndEpisodeString(season: Int, episode: Int): String {
        // Zero-padding to three digits makes string order match numeric order. For example, S2E9
        // gives "002009" and S2E10 gives "002010", so E9 comes before E10. A fixed locale keeps
        // the digits consistent.
        return String.format(PrivirelApplication.getLocale(), "%03d%03d", season, episode)
    }

    override fun onCleared() {
        super.onCleared()

        // Clear all active disposables
        mDisposable.clear()

        // Without this, the manager would keep calling into a cleared ViewModel and holding a
        // reference to it.
        privirelDownloadManager.removeListener(privirelDownloadManagerListener)
    }

    fun sortDownloads(list: DownloadList, descending: Boolean) {

        // Sort downloads so that:
        // 1. downloading (downloading status)
        // 2. queued (queued status)
        // 3. failed (failed status)
        Collections.sort(list, object : Comparator<OfflineDownload?> {
            override fun compare(o1: OfflineDownload?, o2: OfflineDownload?): Int {

                // Get more data from those Download objects
                val data1: DownloadData? = privirelDownloadManager.getDownloadData(o1)
                val data2: DownloadData? = privirelDownloadManager.getDownloadData(o2)

                // The state order is downloading, then queued, then failed, then everything else.
                // Two downloads in the same state fall through to the name comparison below.
                if ((o1?.state == Download.STATE_DOWNLOADING)
                    && (o2 == null || (o2.state != o1.state))
                ) {
                    return -1
                } else if ((o2?.state == Download.STATE_DOWNLOADING)
                    && (o1 == null || (o2.state != o1.state))
                ) {
                    return 1
                } else if ((o1?.state == Download.STATE_QUEUED)
                    && (o2 == null || (o2.state != o1.state))
                ) {
                    return -1
                } else if ((o2?.state == Download.STATE_QUEUED)
                    && (o1 == null || (o2.state != o1.state))
                ) {
                    return 1
                } else if ((o1?.state == Download.STATE_FAILED)
                    && (o2 == null || (o2.state != o1.state))
                ) {
                    return -1
                } else if ((o2?.state == Download.STATE_FAILED)
                    && (o1 == null || (o2.state != o1.state))
                ) {
                    return 1
                }

                // Figure out the display names of the videos
                val videoName1 =
                    data1?.let { if (it.seriesName != null) "${it.seriesName}${seasonAndEpisodeString(data1.season, data1.episode)}" else data1.title }
                val videoName2 =
                    data2?.let { if (it.seriesName != null) "${it.seriesName}${seasonAndEpisodeString(data2.season, data2.episode)}" else data2.title }

                // Now sort alphabetically
                return if ((videoName1 == null || videoName2 == null)) {
                    -1
                } else if (descending) {
                    // With descending true, names compare as videoName1 to videoName2, which puts
                    // A before Z.
                    videoName1.compareTo(videoName2)
                } else {
                    videoName2.compareTo(videoName1)
                }
            }
        })
    }

    fun updateStorageProgressBar() {

        // Update storage usage (in Elisa Privirel)
        mDisposable.add(
            privirelDownloadManager.elisaPrivirelStorageUsage
                .map {
                    // Map storage usage and used bytes to Pair so we can continue using hem
                    Pair.create(
                        (privirelDownloadManager.internalStorageUsageSize.coerceAtLeast(0L)
                                + privirelDownloadManager.externalStorageUsageSize.coerceAtLeast(0L)),
                        it
                    )
                }.map {
                    // Map total storage to pair
                    Pair.create(
                        it,
                        (privirelDownloadManager.totalExternalStorageSize.coerceAtLeast(0L)
                                + privirelDownloadManager.totalInternalStorageSize.coerceAtLeast(0L))
                    )
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // first.first is internal plus external usage, first.second is the app's own
                    // usage, and second is total storage. For example, with 60 used, 20 of it the
                    // app's, and 200 total, usedStorage is (60-20)*100/200 = 20 and privirelStorage
                    // is 60*100/200 = 30.
                    _usedStorage.value =
                        ((it.first.first - it.first.second) * 100.0 / it.second).toInt()
                    _privirelStorage.value = (it.first.first * 100.0 / it.second).toInt()
                }, { })
        )
    }

    /**
     * Listener that keeps the download list in sync with the download manager
     */
    private val privirelDownloadManagerListener = object : PrivirelDownloadManager.Listener {
        override fun onDownloadProgressUpdate(download: Download) {

            // Find which was edited and update progress
            _downloads.value = _downloads.value?.map {
                // Entries are matched by request id, and the whole Download object is replaced.
                if (it.request?.id == download.request.id) download else it
            }?.let { DownloadList(it) }
        }

        override fun onDownloadRemoved(download: Download) {
            // Find which was removed and update progress
            _downloads.value = _downloads.value?.filterNot {
                // Removing the entry changes free space, so the storage bars are refreshed too.
                it.request?.id == download.request.id
            }?.let { DownloadList(it) }

            // Update storage progress bar after download has been removed
            updateStorageProgressBar()
        }

        override fun onLicenseTimeUpdated(download: Download) {
            // Find which was edited and update progress
            _downloads.value = _downloads.value?.map {
                if (it.request?.id == download.request.id) download else it
            }?.let { DownloadList(it) }
        }

        override fun onDownloadChanged(download: Download) {

            // Only updates storage percentage when a download reaches a terminal state
            if (download.isTerminalState) {
                updateStorageProgressBar()
            }

            // Find which was edited and update progress
            _downloads.value = _downloads.value?.filterNot {
                it.request?.id == download.request.id
            }?.plus(download)?.let { DownloadList(it) }?.apply { sortDownloads(this, true) }
        }

        override fun onRequestPendingChanged(contentId: String?, newPendingState: Boolean) {

            // Update the pending state of the download with the matching content id
            _downloads.value = _downloads.value?.map {
                if (it.contentId == contentId) {
                    // Only the paused flag changes here. The position in the list stays the same.
                    it.copy(requestPending = newPendingState)
                } else {
                    it
                }
            }?.let { DownloadList(it) }
        }
    }

}
