/*
 * Shows search results as tabs over a ViewPager, one page per result type, each tab labelled with
 * that type's result count. onCreate builds the ordered tab types and an index-aligned list of
 * title ids; Ruutu appears only when remote config "show_ruutu" is true and Play only when its
 * program library is enabled. onCreateView installs SearchPagerAdapter and preselects the tab for
 * the app's selected content category. searchQueryUpdated sends the query to every live page
 * implementing SearchQueryListener, then fetches counts that refresh the labels and move off an
 * empty tab.
 */
package com.welvofen.privirel.ng.ui.search;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.ui.AdvertisementFragment;
import com.welvofen.privirel.ng.ui.recordings.RecordingsFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import privirel.model.CredentialManager;
import privirel.ng.data.SearchResult.SearchResultType;

/**
 * A Search fragment that is used to view the actual search results
 *
 * Has a connection to {@link SearchActivity}
 */

public class SearchFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Implemented by result pages that need the new query; pages without it are skipped by
     * notifyNewQueryString.
     */
    public interface SearchQueryListener {
        void searchQueryChanged(String query);
    }

    /**
     * Passed as the last argument of the count request; assigned in onCreate.
     */
    private Integer version;

    private PagerSlidingTabStrip searchSelector;
    private ViewPager viewPager;
    private View rootView;

    /**
     * Built in onCreate in the same order as SEARCH_TABS_BY_RESULTS_MEDIAMORPH. Both lists gain or
     * drop Ruutu and Play under the same conditions, and must keep doing so or titles shift
     * against their tabs.
     */
    private int[] SEARCH_TAB_TITLE_IDS_MEDIAMORPH;

    private SearchResultType[] SEARCH_TABS_BY_RESULTS_MEDIAMORPH;

    /**
     * Assigned in onCreateView; getCount, getItem, the counts and the title lookup all index by
     * positions in this array.
     */
    private SearchResultType[] searchTabsByResults;
    private int[] searchTabTitleIds;
    /**
     * Position of the shown page, set by setTabBySearchResultType and onPageSelected; also the key
     * into the adapter's fragment map.
     */
    private int lastSelectedPage = 0;

    private SearchPagerAdapter adapter;

    /**
     * Keeps its own position-to-fragment map, filled in instantiateItem and emptied in
     * destroyItem, so the map holds only pages that currently exist. Must be built after
     * searchTabsByResults is set, since its count array is sized from it.
     */
    public class SearchPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.TabCustomViewProvider {

        private int[] tabResultCounts;
        private SparseArray fragments;

        public SparseArray getFragments() {
            return fragments;
        }

        public SearchPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);

            fragments = new SparseArray();
            tabResultCounts = new int[searchTabsByResults.length];
        }

        /**
         * Asks for counts of a fixed set of ten types whatever tabs are shown, then copies out
         * only those for the current tabs. A null or empty query keeps the previous counts.
         */
        private void updateResultCounts(String query)
        {
            if (query == null || query.isEmpty())
                return;

            PrivirelApplication.getInstance().getRestAPI().search(
                    query,
                    new SearchResultType[] {
                            SearchResultType.epg,
                            SearchResultType.recording,
                            SearchResultType.tvod,
                            SearchResultType.ruutuplus,
                            SearchResultType.evv,
                            SearchResultType.svod,
                            SearchResultType.hbo,
                            SearchResultType.links,
                            SearchResultType.play,
                            SearchResultType.events
                    },
                    false,
                    0,
                    0,
                    true,
                    null,
                    null,
                    version
            ).subscribe( results -> {
                // Counts are stored before the attachment check, so they are kept even if the
                // fragment was detached meanwhile.
                for (int i = 0; i < searchTabsByResults.length; i++) {
                    SearchResultType type = searchTabsByResults[i];
                    tabResultCounts[i] = results.getSearchResultCountOfType(type);
                }

                // If the fragment is not attached, do not continue processing
                if(!SearchFragment.this.isAdded()) {
                    return;
                }

                // Rebuilds the tab views through getPageTabCustomView, which picks up the new
                // counts.
                searchSelector.notifyDataSetChanged();

                int currentPage = viewPager.getCurrentItem();
                if (currentPage >= 0) {
                    // Now re-select the first non-zero tab if the current tab has no search results
                    if (tabResultCounts[currentPage] <= 0) {
                        // With counts [0, 0, 5, 2] and page 0 shown, the loop moves to page 2;
                        // when every count is zero the page stays where it is.
                        for (int i = 0; i < tabResultCounts.length; i++) {
                            if (tabResultCounts[i] > 0) {
                                viewPager.setCurrentItem(i);
                                break;
                            }
                        }
                    }
                }
                }, throwable -> {
                    // Errors are ignored
                }
            );
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass destroys the page, so the map never returns a
            // destroyed fragment.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return searchTabsByResults.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // No titles for the pager page.  Titles are getting set in getPageTabCustomView instead
            return null;
        }

        @Override
        public Fragment getItem(int position) {

            // Builds a new page for the tab's result type.
            SearchResultType searchTarget = searchTabsByResults[position];

            Fragment fragment = null;

            if(SearchResultType.epg.equals(searchTarget)) {
                fragment = new ProgramSearchFragment();
            }
            else if(SearchResultType.recording.equals(searchTarget)) {

                // Basic users get an advertisement page flagged "in_search" instead of the
                // recordings list; returning early skips the recordings arguments.
                if (CredentialManager.getInstance(getActivity()).isBasicUser()) {
                    Bundle args = new Bundle();
                    args.putBoolean("in_search", true);

                    fragment = new AdvertisementFragment();
                    fragment.setArguments(args);
                    return fragment;
                }

                Bundle args = new Bundle();
                args.putInt("folderType", -3);
                fragment = new RecordingsFragment();
                fragment.setArguments(args);
            }
            else if(SearchResultType.tvod.equals(searchTarget) ||
                    SearchResultType.evv.equals(searchTarget) ||
                    SearchResultType.ruutuplus.equals(searchTarget) ||
                    SearchResultType.hbo.equals(searchTarget)) {
                // The four VOD-style types share one fragment class and are told apart by the
                // serialized search target argument.
                fragment = new VodSearchFragment();

                Bundle args = new Bundle();
                args.putSerializable(VodSearchFragment.KEY_SEARCH_TARGET, searchTarget);
                fragment.setArguments(args);
            }
            else if(SearchResultType.links.equals(searchTarget)) {
                fragment = new LinkSearchFragment();
            }
            else if(SearchResultType.play.equals(searchTarget)) {
                fragment = new PlaySearchFragment();
            }
            else if(SearchResultType.events.equals(searchTarget)) {
                fragment = new EventSearchFragment();
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment restored from saved state instead of one from
            // getItem, so recording it here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            fragments.put(position, fragment);

            return fragment;
        }

        public void notifyNewQueryString(String query) {

            // Only pages that exist now receive the query; a page created later does not get this
            // call.
            for(int i = 0; i < fragments.size(); i++) {

                Fragment fragment = (Fragment) fragments.valueAt(i);

                if(fragment instanceof SearchQueryListener == false) {
                    continue;
                }

                ((SearchQueryListener) fragment).searchQueryChanged(query);
            }
            // Counts are requested after the pages are told, and arrive asynchronously, so the tab
            // labels update afterwards.
            updateResultCounts(query);
        }

        @Override
        public View getPageTabCustomView(int position) {

            // Returns null when detached, since inflating and getString both need the activity.
            FragmentActivity activity = getActivity();

            if(activity == null) {
                return null;
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            TextView tab = (TextView) inflater.inflate(R.layout.search_tab_item, null);

            // The count is a format argument of the title string; it shows 0 until the first count
            // request completes.
            tab.setText(getString(searchTabTitleIds[position], tabResultCounts[position]));

            return tab;
        }
    }

    /**
     * Any unlisted category, including null, falls back to epg.
     */
    private SearchResultType convertContentCategoryToSearchType(PrivirelApplication.ContentCategory category) {
        if (category == PrivirelApplication.ContentCategory.ProgramLibraries) {
            return SearchResultType.svod;
        } else if (category == PrivirelApplication.ContentCategory.Rental) {
            return SearchResultType.tvod;
        } else if (category == PrivirelApplication.ContentCategory.Recordings) {
            return SearchResultType.recording;
        } else if (category == PrivirelApplication.ContentCategory.Ruutu) {
            return SearchResultType.ruutuplus;
        } else if (category == PrivirelApplication.ContentCategory.Evv) {
            return SearchResultType.evv;
        } else if (category == PrivirelApplication.ContentCategory.Hbo) {
            return SearchResultType.hbo;
        } else if (category == PrivirelApplication.ContentCategory.Play) {
            return SearchResultType.play;
        } else if (category == PrivirelApplication.ContentCategory.Sport) {
            return SearchResultType.events;
        } else {
            // Any other category falls back to the EPG search
            return SearchResultType.epg;
        }
    }

    /**
     * Falls back to the first tab when the type has no tab, for example svod from
     * ProgramLibraries, which is never in the tab list, or ruutuplus when "show_ruutu" is false.
     */
    private void setTabBySearchResultType(SearchResultType searchResultType) {
        int tabIndex = 0;
        for (int i = 0; i < searchTabsByResults.length; i ++) {
            if (searchTabsByResults[i].equals(searchResultType)) {
                tabIndex = i;
                break;
            }
        }

        viewPager.setCurrentItem(tabIndex);
        lastSelectedPage = tabIndex;
    }

    public Fragment getCurrentFragment() {
        // Any exception, such as the adapter still being null before onCreateView, yields null.
        try {
            // lastSelectedPage is a position, which is the key pages are stored under in the
            // SparseArray; a page that is not instantiated gives null.
            return (Fragment) adapter.getFragments().get(lastSelectedPage);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The Play tab and its title are added only when this program library's metadata is
        // enabled.
        boolean streamingEnabled = MetaFactory.productIdToProgramLibraryMetaData(
                9223372036854775804L
        ).enabled;

        List<SearchResultType> searchTabsByResultsList = new ArrayList<SearchResultType>();
        Collections.addAll(
                searchTabsByResultsList,
                SearchResultType.epg,
                SearchResultType.recording,
                SearchResultType.tvod
        );
        if (RemoteConfig.getInstance().getBoolean("show_ruutu")) {
            searchTabsByResultsList.add(SearchResultType.ruutuplus);
        }
        Collections.addAll(
                searchTabsByResultsList,
                SearchResultType.evv,
                SearchResultType.events
        );
        if (streamingEnabled) {
            // Play tab only when its program library is enabled
            searchTabsByResultsList.add(SearchResultType.play);
        }
        Collections.addAll(
                searchTabsByResultsList,
                SearchResultType.hbo,
                SearchResultType.links
        );
        SEARCH_TABS_BY_RESULTS_MEDIAMORPH = searchTabsByResultsList.toArray(
                new SearchResultType[0]
        );

        List<Integer> searchTabTitleIdsList = new ArrayList<Integer>();
        Collections.addAll(
                searchTabTitleIdsList,
                R.string.search_category_programs,
                R.string.search_category_recordings,
                R.string.search_category_vods
        );
        if (RemoteConfig.getInstance().getBoolean("show_ruutu")) {
            searchTabTitleIdsList.add(R.string.search_category_ruutu);
        }
        Collections.addAll(
                searchTabTitleIdsList,
                R.string.search_category_evv,
                R.string.search_category_sport
        );
        if (streamingEnabled) {
            // Play tab only when its program library is enabled
            searchTabTitleIdsList.add(R.string.search_category_play);
        }
        Collections.addAll(
                searchTabTitleIdsList,
                R.string.search_category_hbo,
                R.string.search_category_other
        );
        SEARCH_TAB_TITLE_IDS_MEDIAMORPH = ArrayUtils.toPrimitive(
                searchTabTitleIdsList.toArray(new Integer[0])
        );

        version = 8;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.search, container, false);

        // Init tabs
        searchTabsByResults = SEARCH_TABS_BY_RESULTS_MEDIAMORPH;
        // Both arrays come from onCreate, so they stay fixed for this fragment instance while
        // views are recreated.
        searchTabTitleIds = SEARCH_TAB_TITLE_IDS_MEDIAMORPH;

        viewPager = (ViewPager) rootView.findViewById(R.id.search_pager);

        FragmentManager fragmentManager = getChildFragmentManager();
        adapter = new SearchPagerAdapter(fragmentManager);
        viewPager.setAdapter(adapter);

        searchSelector = (PagerSlidingTabStrip) rootView.findViewById(R.id.search_tab_strip);
        searchSelector.setViewPager(viewPager);

        // Preselect the tab matching the selected content category
        SearchResultType searchResultType = convertContentCategoryToSearchType(
                PrivirelApplication.getInstance().getSelectedContentCategory()
        );
        setTabBySearchResultType(searchResultType);

        // Registered after the preselection, so onPageSelected does not run for it and the
        // lastSelectedPage set by setTabBySearchResultType records the first page.
        viewPager.addOnPageChangeListener(this);

        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Uses lastSelectedPage before it is overwritten: leaving the recordings tab clears that
        // page's selection mode and menu. The length check keeps an out-of-range index from being
        // read.
        if (lastSelectedPage < searchTabsByResults.length &&
                searchTabsByResults[lastSelectedPage] == SearchResultType.recording) {
            // clean selection mode and menu in Recordings fragment
            if (adapter.getFragments() != null) {
                Object fragment = adapter.getFragments().get(lastSelectedPage);
                if (fragment != null && fragment instanceof RecordingsFragment) {
                    ((RecordingsFragment)fragment).cleanMenuAndSelectionMode();
                }
            }
        }

        lastSelectedPage = position;
    }


    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("search-view");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clear datas from the program search provider
        PrivirelApplication.getInstance().getProgramSearchProvider().clearDatas();
    }

    public void searchQueryUpdated(String query) {

        // Queries that arrive before onCreateView has built the adapter are dropped.
        if(adapter != null) {
            adapter.notifyNewQueryString(query);
        }
    }
}
