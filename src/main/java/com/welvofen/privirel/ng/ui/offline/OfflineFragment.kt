/*
 * Shows the offline downloads screen: a list of downloaded items, or a placeholder when there are
 * none, and a storage bar whose two progress levels come from a shared view model. onViewCreated
 * looks up the views, sets up the adapter and subscribes to the view model's storage and download
 * data, then asks it to refresh the storage figures. onResume asks for that refresh again each
 * time the screen comes back. The two storage observers share the allUsed and otherUsed fields to
 * build accessibility descriptions for the three labels. Tapping a list item opens a dialog for
 * deleting or renewing that download.
 */
package com.welvofen.privirel.ng.ui.offline

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvofen.privirel.R
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.ng.model.ActivityUtil
import com.welvofen.privirel.ng.model.AppUtility
import com.welvofen.privirel.ng.model.download.OfflineDownload

class OfflineFragment : Fragment() {

    /**
     * Fetched from the activity's ViewModelProvider in onCreate, so other fragments of the same
     * activity share it and it outlives this fragment's view.
     */
    private var offlineViewModel: OfflineViewModel? = null

    private var mAdapter: OfflineAdapter? = null

    private var usedLabel: TextView? = null

    private var privirelLabel: TextView? = null

    private var freeLabel: TextView? = null

    private var storageProgress: ProgressBar? = null

    /**
     * Percentages of the bar's max of 100, set by the privirelStorage and usedStorage observers.
     * Each stays 0 until its observer first fires.
     */
    private var allUsed = 0
    private var otherUsed = 0

    private var noOfflineContentView: LinearLayout? = null
    private var offlineList: RecyclerView? = null

    private var noOfflineContentLongTextView: TextView? = null

    private fun setAdapter() {
        // Each item tap passes that item's OfflineDownload to the delete/renew dialog.
        mAdapter = OfflineAdapter { download: OfflineDownload ->
            OfflineDialog.displayDeleteRenewDialog(
                context,
                parentFragmentManager,
                download
            )
        }

        offlineList?.adapter = mAdapter

        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        offlineList?.layoutManager = layoutManager
        // With no item animator, list changes show at once without change animations.
        offlineList?.itemAnimator = null
    }

    private fun showContent() {
        noOfflineContentView?.visibility = View.GONE
        offlineList?.visibility = View.VISIBLE
    }

    private fun showNoContent() {
        offlineList?.visibility = View.GONE
        noOfflineContentView?.visibility = View.VISIBLE
    }

    @SuppressLint("StringFormatInvalid")
    private fun subscribeViews() {
        // usedStorage drives the primary progress level and updates otherUsed, which the Privirel
        // label's description needs as well.
        offlineViewModel?.usedStorage?.observe(viewLifecycleOwner) {
            it?.let {
                storageProgress?.progress = it
                otherUsed = it
                usedLabel?.contentDescription = requireContext().resources.getString(
                    R.string.offline_description_used_space,
                    otherUsed
                )
                // Privirel's share is the total minus everything else. For example, allUsed 60 and
                // otherUsed 40 give 20. Both labels are rebuilt in each observer because either
                // value can arrive first, and the one not yet seen is still 0.
                privirelLabel?.contentDescription = requireContext().resources.getString(
                    R.string.offline_description_privirel_space,
                    allUsed,
                    (allUsed - otherUsed)
                )
            }
        }
        // privirelStorage drives the secondary progress level. The free share is 100 minus this
        // value, so 60 gives a free share of 40.
        offlineViewModel?.privirelStorage?.observe(viewLifecycleOwner) {
            it?.let {
                storageProgress?.secondaryProgress = it
                allUsed = it
                privirelLabel?.contentDescription = requireContext().resources.getString(
                    R.string.offline_description_privirel_space,
                    allUsed,
                    (allUsed - otherUsed)
                )
                freeLabel?.contentDescription = requireContext().resources.getString(
                    R.string.offline_description_free_space,
                    (100 - allUsed)
                )
            }
        }
        // A null list and an empty list both show the placeholder. Only a non-empty list is handed
        // to the adapter.
        offlineViewModel?.downloads?.observe(viewLifecycleOwner) {
            it?.let { downloads ->
                if (downloads.isEmpty()) {
                    showNoContent()
                } else {
                    mAdapter?.addAllList(downloads)
                    showContent()
                }
            } ?: showNoContent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        offlineViewModel =
            ViewModelProvider(requireActivity()).get(OfflineViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.offline_view, container, false)
    }

    /**
     * Releases the view references held by this fragment; onViewCreated looks them up again when a
     * new view is created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        storageProgress = null
        noOfflineContentLongTextView = null
        offlineList = null
        noOfflineContentView = null
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the storage figures each time the screen returns to the foreground. The new
        // values reach the labels and the bar through the observers set up in subscribeViews.
        offlineViewModel?.updateStorageProgressBar()
        PrivirelAnalytics.logScreenView("downloads-view")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val noOfflineContentLongText =
            SpannableString(getText(R.string.downloads_nodownloads_description_text))

        noOfflineContentLongTextView = view.findViewById(R.id.no_offline_content_long_text_view)
        storageProgress = view.findViewById(R.id.storage_progress)
        offlineList = view.findViewById(R.id.offline_list)
        noOfflineContentView = view.findViewById(R.id.no_offline_content_text)
        usedLabel = view.findViewById(R.id.used_label)
        privirelLabel = view.findViewById(R.id.privirel_label)
        freeLabel = view.findViewById(R.id.free_label)

        noOfflineContentLongTextView?.text =
            AppUtility.stripUnderline(noOfflineContentLongText)
        // LinkMovementMethod makes the link spans in this text respond to taps.
        noOfflineContentLongTextView?.movementMethod = LinkMovementMethod.getInstance()

        // The !! assumes the layout contains this view. For accessibility services, the click
        // action is replaced with a labelled action that opens the given URL in a browser.
        ViewCompat.replaceAccessibilityAction(noOfflineContentLongTextView!!,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            requireContext().getString(R.string.accessibility_action_to_move_to_rentals),
            { v: View?, arguments: AccessibilityViewCommand.CommandArguments? ->
                ActivityUtil.openUrlToBrowser(
                    context,
                    "x-elisaviihde://vuokraamo"
                )
            })

        // Setting the max to 100 makes both progress levels percentages, which matches the 100 -
        // allUsed free share.
        storageProgress?.max = 100

        // The adapter must exist before subscribeViews runs, because the downloads observer hands
        // its lists to mAdapter.
        setAdapter()
        subscribeViews()

        // Update storage status at the start of the Fragment
        offlineViewModel?.updateStorageProgressBar()

        // Sets the action bar title from this fragment once the view is ready.
        AppUtility.setActionBarTitle(this, R.string.tab_offline)
    }
}
