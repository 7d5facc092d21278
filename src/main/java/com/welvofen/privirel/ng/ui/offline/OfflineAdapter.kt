/*
 * Shows offline downloads in a RecyclerView, one row per download, with its title, description,
 * status drawable, license and size info, and a play button. New snapshots arrive through
 * addAllList, which diffs them against the held list and then replaces its contents in place. Each
 * row holder gets display data from the download manager on bind, and expansion is tracked through
 * the adapter's shared expandedDownload. The first click on a row swaps the status drawable's
 * listener so that later taps on it pass the tagged download to itemSelect. The play button opens
 * the player and logs a playback-start event.
 */
package com.welvofen.privirel.ng.ui.offline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.welvofen.privirel.R
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ng.model.AppUtility
import com.welvofen.privirel.ng.model.PrivirelDownloadManager
import com.welvofen.privirel.ng.model.download.DownloadData
import com.welvofen.privirel.ng.model.download.OfflineDownload
import com.welvofen.privirel.ng.ui.CustomTextView
import com.welvofen.privirel.player.PlayerHelper
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.android.exoplayer2.offline.Download
import privirel.ng.data.Playable

class OfflineAdapter (private val itemSelect: (OfflineDownload) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Fetched once, when the adapter is constructed, from the application instance.
     */
    private val privirelDownloadManager: PrivirelDownloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager()
    /**
     * Only one row is expanded at a time. On bind it is compared by contentId, so a row stays
     * expanded across snapshots that hold different objects with the same contentId.
     */
    private var expandedDownload: OfflineDownload? = null
    private val mDownloads: DownloadList = DownloadList(
        ArrayList<OfflineDownload>()
    )

    fun addAllList(downloadList: DownloadList) {
        // The callback holds mDownloads itself, not a copy, so the diff must be fully computed
        // before the clear below.
        val diffCallback = DownloadDiffUtilCallback(this.mDownloads, downloadList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        mDownloads.clear()
        mDownloads.addAll(downloadList)
        // Updates are dispatched after the contents are replaced, so the rows being rebound read
        // the new items.
        diffResult.dispatchUpdatesTo(this)
    }
    override fun getItemCount(): Int {
        return mDownloads.size
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, not content ids, so an id does not follow its item when the item
        // moves.
        return position.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val download = mDownloads[position]
        if (holder is OfflineVideoHolder) {
            // A row is drawn expanded when its contentId equals the expanded download's; with
            // nothing expanded this is false.
            holder.update(download, download.contentId == expandedDownload?.contentId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every position uses the same holder type, so viewType is ignored.
        return OfflineVideoHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.offline_viewholder,
            parent,
            false
        ))
    }

    /**
     * Maps a download state to the text read out for the status drawable; unmapped states get
     * R.string.empty_string.
     */
    fun selectContentDescription(
        context: Context,
        state: Int
    ) = context.getString(
        when (state) {
            Download.STATE_DOWNLOADING -> R.string.offline_description_downloading
            Download.STATE_COMPLETED -> R.string.offline_description_downloaded_to_device
            Download.STATE_FAILED -> R.string.offline_description_downloading_failed
            Download.STATE_QUEUED -> R.string.offline_description_queued
            Download.STATE_REMOVING -> R.string.offline_description_removing
            // Expired download
            11 -> R.string.offline_description_expired
            else -> R.string.empty_string
        }
    )

    // Function sets next actions for an accessibility service/TalkBack users
    fun setAccessibilityAction(drawableView: ImageView, state: Int) {
        // Failed and completed downloads offer removal, while queued and in-progress ones offer
        // cancelling.
        val actionResId = when (state) {
            Download.STATE_DOWNLOADING -> R.string.accessibility_action_offline_to_cancel
            Download.STATE_COMPLETED -> R.string.accessibility_action_offline_to_remove
            Download.STATE_FAILED -> R.string.accessibility_action_offline_to_remove
            Download.STATE_QUEUED -> R.string.accessibility_action_offline_to_cancel
            // Expired download
            11 -> R.string.accessibility_action_offline_to_renew
            else -> null
        }

        // For STATE_REMOVING and any unmapped state, nothing is called, so the view keeps whatever
        // click label it had before.
        actionResId?.let {
            // Only the spoken label of the click action changes; the null command attaches no
            // custom handler.
            ViewCompat.replaceAccessibilityAction(
                drawableView,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                drawableView.context.getText(it),
                null
            )
        }
    }

    private inner class OfflineVideoHolder(view: View) : RecyclerView.ViewHolder(
        view
    ), View.OnClickListener {
        /**
         * Each lookup throws when the holder is created if the offline_viewholder layout lacks
         * that id.
         */
        private val offlineDescription: CustomTextView =
            view.findViewById(R.id.offline_description)!!
        private val offlineThumbnail: ImageView =
            view.findViewById(R.id.offline_thumbnail)!!
        private val offlineTitle: CustomTextView =
            view.findViewById(R.id.offline_title)!!
        private val offlinePlayButton: ImageView =
            view.findViewById(R.id.offline_play_button)!!
        private val offlineStatusDrawable: ImageView =
            view.findViewById(R.id.offline_status_drawable)!!
        private val spaceInfo: TextView =
            view.findViewById(R.id.space_field)!!
        private val statusLayout: LinearLayout =
            view.findViewById(R.id.status_layout)!!
        private val episodeField: TextView =
            view.findViewById(R.id.episode_field)!!
        private val licenseField: TextView =
            view.findViewById(R.id.license_field)!!
        /**
         * Bitmap decoded for the current thumbnail, kept so it can be recycled when the row shows
         * a different content.
         */
        private var thumbnail: Bitmap? = null
        /**
         * Download from the last bind that had data, or null when the manager returned none;
         * playVideo and the thumbnail check read it.
         */
        private var download: OfflineDownload? = null
        private val playListener =
            View.OnClickListener { playVideo() }

        /**
         * Divides by 1,048,576 in floating point, for example 5,242,880 bytes gives 5.0.
         */
        private fun asMegaBytes(l: Long): Double = (l / (1024 * 1024).toDouble())

        private fun playVideo() {
            // Plays the download from the last bind; the play button is shown only for completed
            // downloads with positive license validity.
            val playable = privirelDownloadManager.getPlayable(download)
            PlayerHelper.openPlayablePlayer(
                playable, Container(
                    "Downloaded",
                    null,
                    "list",
                    "downloads-view"
                ), itemView.context
            )
            // The engagement event is logged after the player is asked to open, with the same
            // screen and list names as the player container.
            PrivirelAnalytics.engagement.logContentEngagementStartPlayback(
                "downloads-view",
                PrivirelContainer(
                    "list",
                    "Downloaded",
                    null
                ), AnalyticsHelpers.createPrivirelContent(playable), "click"
            )
        }

        private fun updateStatusInfo(offlineDownload: OfflineDownload?, dw: DownloadDrawable) {
            // Size and license text appear only for completed downloads; INVISIBLE keeps their
            // space in the layout, unlike GONE.
            if (offlineDownload != null && offlineDownload.state == Download.STATE_COMPLETED) {
                statusLayout.visibility = View.VISIBLE

                licenseField.text =
                    AppUtility.getLicenseValidityString(
                        offlineDownload,
                        itemView.context
                    )
                spaceInfo.text = itemView.context.getString(
                    R.string.offline_space_mega_bytes_template,
                    asMegaBytes(offlineDownload.bytesDownloaded)
                )
            } else {
                statusLayout.visibility = View.INVISIBLE
            }

            // The drawable is updated first, so the description and action below reflect the
            // download rather than the drawable's starting state.
            dw.update(offlineDownload)
            offlineStatusDrawable.contentDescription =
                selectContentDescription(
                    itemView.context,
                    dw.currentState
                )

            setAccessibilityAction(offlineStatusDrawable, dw.currentState)
        }

        /**
         * Compares contentId only, so two nulls are equal, and two different objects for the same
         * content are equal too.
         */
        fun equals(d1: OfflineDownload?, d2: OfflineDownload?): Boolean {
            return d1?.contentId == d2?.contentId
        }

        init {
            // The row is inflated without a parent, so at this point rootView is the row view
            // itself.
            itemView.rootView.setOnClickListener(this)
            offlinePlayButton.setOnClickListener(playListener)
            offlineStatusDrawable.setOnClickListener(this)
        }
        override fun onClick(view: View) {
            // A click on another row expands this one and redraws the row that was expanded; a
            // click on the expanded row collapses it.
            if (this@OfflineAdapter.expandedDownload != download) {
                // The lookup uses DownloadList.indexOf, which matches by request id.
                val oldIndex = mDownloads.indexOf(expandedDownload)
                expandedDownload = download
                notifyItemChanged(oldIndex)
            } else {
                expandedDownload = null
            }

            // Both branches rebind this row, so its description line limit switches.
            notifyItemChanged(absoluteAdapterPosition)
            // From now on, taps on the status drawable no longer toggle expansion; they pass the
            // tagged download to itemSelect.
            offlineStatusDrawable.setOnClickListener { v -> // v.getTag() may change when data changes
                val tDownload = v.tag
                if (tDownload is OfflineDownload) {
                    itemSelect(tDownload)
                }
            }
        }

        fun update(d: OfflineDownload?, isExpanded: Boolean) {
            // A new drawable is built on every bind. The description and action set just below use
            // its starting state and are only corrected by updateStatusInfo when data exists.
            val drawable = DownloadDrawable(itemView.context)
            drawable.setColor(ContextCompat.getColor(itemView.context, R.color.brand_color))
            offlineStatusDrawable.setImageDrawable(drawable)
            offlineStatusDrawable.contentDescription =
                selectContentDescription(
                    itemView.context,
                    drawable.currentState
                )

            setAccessibilityAction(offlineStatusDrawable, drawable.currentState)

            val downloadData: DownloadData =
                privirelDownloadManager.getDownloadData(d)
                    ?: run {
                        offlineTitle.text = null
                        offlineDescription.text = null
                        episodeField.visibility = View.GONE
                        statusLayout.visibility = View.INVISIBLE
                        offlinePlayButton.visibility = View.GONE
                        offlineThumbnail.setImageDrawable(null)
                        thumbnail?.recycle()
                        thumbnail = null
                        this@OfflineVideoHolder.download = null
                        offlineStatusDrawable.tag = d
                        return
                    }

            offlineDescription.text = downloadData.description

            // Expanded rows show the full description, and collapsed rows are cut to three lines.
            if (isExpanded) {
                offlineDescription.maxLines = Integer.MAX_VALUE
                offlineDescription.setDynamicMaxLines(true)
            } else {
                offlineDescription.setDynamicMaxLines(false)
                offlineDescription.maxLines = 3
            }

            updateStatusInfo(d, drawable)

            if (downloadData.seriesName != null) {
                episodeField.visibility = View.VISIBLE
                episodeField.text = itemView.context.getString(
                    R.string.offline_fragment_viewholder_series_info_template,
                    downloadData.season,
                    downloadData.episode,
                    downloadData.title
                )
                offlineTitle.text = downloadData.seriesName
            } else {
                episodeField.visibility = View.GONE
                offlineTitle.text = downloadData.title
            }

            // Layout is requested on a later pass of the message loop, so the new text and line
            // limit are measured after this bind ends.
            offlineDescription.post { offlineDescription.requestLayout() }

            // Playback needs a completed download and a license validity above zero.
            if (d != null && d.state == Download.STATE_COMPLETED && privirelDownloadManager.getLicenseValidity(
                    d
                ) > 0
            ) {
                offlinePlayButton.visibility = View.VISIBLE
            } else {
                offlinePlayButton.visibility = View.GONE
            }

            // Check if need to update image resource
            if (!equals(download, d)) {
                // recycle the previous used Bitmap.
                if (thumbnail != null) {
                    // Recycling is safe here only because the view gets a new image or null just
                    // below.
                    thumbnail!!.recycle()
                    thumbnail = null
                }

                // Populate thumbnail i.e. image
                val imageResource: ByteArray? = downloadData.image
                // A missing or empty image leaves the thumbnail view blank.
                if (imageResource?.isNotEmpty() == true) {
                    val thumbnail = BitmapFactory.decodeByteArray(
                        imageResource, 0,
                        imageResource.size
                    )
                    offlineThumbnail.setImageBitmap(thumbnail)
                    this@OfflineVideoHolder.thumbnail = thumbnail
                } else {
                    offlineThumbnail.setImageDrawable(null)
                }
            }
            // Stored after the thumbnail check, so that check compared against the previously
            // bound download.
            this@OfflineVideoHolder.download = d
            // The tag carries the current download, so a tap on a recycled row reports the item
            // bound now.
            offlineStatusDrawable.tag = d
        }
    }
}
