package com.welvofen.privirel.ng.ui.recordings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.welvofen.privirel.R
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager
import com.welvofen.privirel.ng.ui.TabRecyclerView
import com.welvofen.privirel.ng.ui.mediamorph.BlockFragment
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager
import privirel.ng.mediamorph.data.GroupLink
import privirel.ng.mediamorph.data.ThemeDefinition

class RecordingsFragment2 : Fragment(), BlockFragment.NavigateToViewAllFromRecordings {
    private lateinit var tabs: TabRecyclerView
    private lateinit var pager: ViewPager2

    /**
     * Holds a tab label's string resource id, not a page index. It is mapped to index 0 for the
     * browsing tab and 1 otherwise.
     */
    private var selectedTab = R.string.recordings_browsing_tab

    // Lets child block fragments route "view all" navigation through this fragment
    private val onAttachListener = FragmentOnAttachListener { _, fragment ->
        if (fragment is BlockFragment) {
            fragment.setupViewAllNavigationListener(this)
        }
    }

    /**
     * Called by TabsAdapter's click listener with the clicked tab's resource id. It moves the
     * pager, records the choice and logs analytics. An unknown id leaves the pager where it is but
     * still logs, with null page and type.
     */
    private fun onTabChange(selectedTab: Int) {
        var page: String? = null
        var type: String? = null
        when (selectedTab) {
            R.string.recordings_browsing_tab -> {
                pager.currentItem = 0
                page = getString(R.string.recordings_browsing_tab)
                type = "recordings-tab-browse"
            }
            R.string.recordings_managing_tab -> {
                pager.currentItem = 1
                page = getString(R.string.recordings_managing_tab)
                type = "recordings-tab-manage"
            }
        }

        this.selectedTab = selectedTab

        val container = Container(page, type, "navigation-menu", "recordings-view")
        PrivirelAnalytics.browsing.logContentBrowsingView(
            "recordings-view",
            AnalyticsHelpers.createPrivirelContainer(container),
            0
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registering before super.onCreate means the listener is already in place for child
        // fragments that super.onCreate restores from saved state.
        childFragmentManager.addFragmentOnAttachListener(onAttachListener)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_recording_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener added in onCreate.
        childFragmentManager.removeFragmentOnAttachListener(onAttachListener)
    }

    override fun onNavigateToViewAllFromRecordings(
        link: GroupLink?,
        container: Container?,
        theme: Int,
        themeDefinition: ThemeDefinition?
    ) {
        // If the view does not exist, the navigation request is dropped.
        val view = view ?: return
        val fragment = BlockFragment()
        val args = Bundle().apply {
            putString("view", link?.href)
            putInt("theme", theme)
            putParcelable("themeDefinition", themeDefinition)
            putString("page", ViewDefinitionManager.getPageName(context, link?.href))
            putSerializable("container_key", container)

        }
        fragment.arguments = args
        // The new BlockFragment replaces whatever fills this fragment's parent container in the
        // activity's fragment manager, tagged by the link's href. The parent view therefore needs
        // an id.
        val parent = view.parent as ViewGroup
        val transaction = activity?.supportFragmentManager?.beginTransaction()
            ?.replace(parent.id, fragment, link?.href)
        // Only links with isUpdateNavigation set go on the back stack, named by the link title.
        // For other links, back does not return here.
        if (link?.isUpdateNavigation == true && transaction != null) {
            transaction.addToBackStack(link.title)
        }

        transaction?.commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selected", selectedTab)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! makes the view fail at once if the layout lacks these ids.
        tabs = view.findViewById(R.id.tabs)!!
        pager = view.findViewById(R.id.pager)!!

        pager.adapter = PagerAdapter(childFragmentManager, viewLifecycleOwner.lifecycle)
        // Swiping is disabled so the pager page cannot drift from the tab marked selected.
        pager.isUserInputEnabled = false

        val openedWithFolder =
            activity?.intent?.hasExtra("folder_id") ?: false
        val forceOldView = arguments?.getBoolean("force_old_view", false) ?: false
        // The flag is consumed after one read, so a later view recreation does not force the
        // managing tab again.
        arguments?.remove("force_old_view")

        // Saved state wins, then a folder intent or the force flag, then browsing. For example, a
        // fresh launch with "folder_id" in the intent selects the managing tab and hides the tab
        // strip.
        selectedTab = when {
            savedInstanceState != null -> savedInstanceState.getInt("selected")
            openedWithFolder || forceOldView -> R.string.recordings_managing_tab
            else -> R.string.recordings_browsing_tab
        }

        tabs.visibility = if (openedWithFolder) View.GONE else View.VISIBLE
        // This sets the initial page without animation and without calling onTabChange, so no
        // analytics event is logged for it.
        pager.setCurrentItem(if (selectedTab == R.string.recordings_browsing_tab) 0 else 1, false)

        tabs.adapter = TabsAdapter(selectedTab, ::onTabChange)
    }

    private inner class PagerAdapter(fm: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(fm, lifecycle) {
        /**
         * One page per tab, at the same order as TabsAdapter's list.
         */
        override fun getItemCount() = 2

        override fun createFragment(position: Int): Fragment {
            return if (position == 0) {
                val fragment = BlockFragment()
                val args = Bundle().apply {
                    putString("view", "static://recordings")
                }
                fragment.arguments = args
                fragment
            } else {
                RecordingsFragment()
            }
        }
    }

    /**
     * selected mirrors the host's selectedTab as a resource id, and listener receives each clicked
     * id.
     */
    private inner class TabsAdapter(private var selected: Int, private val listener: (Int) -> Unit) :
        RecyclerView.Adapter<TabHolder>() {
        private val tabs = listOf(
            R.string.recordings_browsing_tab,
            R.string.recordings_managing_tab
        )

        override fun getItemCount(): Int {
            return tabs.size
        }

        override fun onBindViewHolder(holder: TabHolder, position: Int) {
            val item = tabs[position]

            // Only the selected tab's label is drawn in the bold font.
            val font = if (item == selected)
                ResourcesCompat.getFont(holder.itemView.context, R.font.open_sans_bold)
            else
                ResourcesCompat.getFont(holder.itemView.context, R.font.open_sans_regular)

            holder.text.typeface = font
            holder.text.setText(item)

            // Each bind asks TutorialManager to show the tooltip anchored to that tab's label.
            when (item) {
                R.string.recordings_browsing_tab -> {
                    TutorialManager.showTutorialDelayed(
                        activity,
                        holder.text,
                        TutorialManager.TutorialId.RecordingViewTabSelectorNew,
                        R.string.recordings_browsing_tab_tooltip,
                        "recordings-view"
                    )
                }
                R.string.recordings_managing_tab -> {
                    TutorialManager.showTutorialDelayed(
                        activity,
                        holder.text,
                        TutorialManager.TutorialId.RecordingViewTabSelectorOld,
                        R.string.recordings_managing_tooltip,
                        "recordings-view"
                    )
                }
            }

            holder.itemView.isSelected = item == selected
            // The tag carries the label's resource id so the shared click listener can tell which
            // tab was tapped.
            holder.itemView.tag = item
        }

        /**
         * One listener serves every tab. Despite its name, position holds the resource id read
         * from the tag. It updates selected, informs the host, then rebinds all items to restyle
         * fonts and selection state.
         */
        private val clickListener = View.OnClickListener { view ->
            val position = view.tag as? Int
            if (position != null) {
                selected = position
                listener(position)
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.watchable_details_tab, parent, false)
            val viewHolder = TabHolder(view)
            viewHolder.itemView.setOnClickListener(clickListener)
            return viewHolder
        }
    }

    private class TabHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! fails on creation if the item layout has no view with id name.
         */
        val text: TextView = itemView.findViewById(R.id.name)!!
    }

    companion object {
    }
}
