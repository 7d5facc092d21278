/*
 * Tells DiffUtil how two snapshots of offline downloads differ, so the adapter updates only the
 * rows that changed. Rows are matched by contentId, and a matched row counts as changed when its
 * progress, state or pending-request flag differs.
 */
package com.welvofen.privirel.ng.ui.offline

import androidx.recyclerview.widget.DiffUtil
import com.welvofen.privirel.ng.model.download.OfflineDownload

class DownloadDiffUtilCallback(
    private val oldList: List<OfflineDownload>,
    private val newList: List<OfflineDownload>
) : DiffUtil.Callback() {
    /**
     * Other fields, such as bytesDownloaded or request, are not compared, so a change only there
     * does not rebind the row.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].contentId == newList[newItemPosition].contentId &&
                oldList[oldItemPosition].downloadPercentage == newList[newItemPosition].downloadPercentage &&
                oldList[oldItemPosition].state == newList[newItemPosition].state &&
                oldList[oldItemPosition].requestPending == newList[newItemPosition].requestPending
    }

    /**
     * Identity is contentId alone, so an entry whose contentId changes is treated as a removal
     * plus an insertion.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].contentId == newList[newItemPosition].contentId

    override fun getNewListSize(): Int = newList.size

    override fun getOldListSize(): Int = oldList.size
}
