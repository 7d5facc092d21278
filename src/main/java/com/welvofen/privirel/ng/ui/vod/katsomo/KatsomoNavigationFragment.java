/*
 * Shows the top-level navigation of a video library as swipeable pages with a tab strip, one page
 * per navigation item. The svod_product_id argument picks the data provider, the screen title and
 * the library theme used for inflation. After the view is built, the navigation tree is requested
 * asynchronously. When it arrives, the pager adapter gets the items, the tab strip is refreshed
 * and the saved page position is restored. Each page is a content navigation fragment built from
 * its item and the library's product id.
 */
package com.welvofen.privirel.ng.ui.vod.katsomo;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.functions.Consumer;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.katsomo.data.NavigationItem;

public class KatsomoNavigationFragment extends Fragment {
    private NavigationItemsPagerAdapter navigationPagerAdapter;
    private ViewPager navigationViewPager;
    private PagerSlidingTabStrip navigationTabStrip;
    private int selectedMenuPosition = 0;
    private MetaFactory.MetaProgramLibrary programLibrary;
    private KatsomoDataProvider dataProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Arguments come from the hosting activity's intent extras.
        final long svodProductId = bundle.getLong("svod_product_id");
        int title = R.string.tab_katsomo;
        // Only this one product id selects the Katsomo provider and title; every other id uses the
        // Cmore ones.
        boolean useKatsomoApi = (svodProductId == 9223372036854775806L);
        if (useKatsomoApi) {
            dataProvider = PrivirelApplication.getInstance().getKatsomoDataProvider();
        } else {
            title = R.string.tab_cmore;
            dataProvider = PrivirelApplication.getInstance().getCmoreDataProvider();
        }
        getActivity().setTitle(title);
        AppUtility.setActionBarTitle(getActivity(), getString(title));
        View rootView;
        // When no library is returned, the layout is inflated with the plain inflater and default
        // theme.
        programLibrary = MetaFactory.productIdToProgramLibraryMetaData(svodProductId);
        if (programLibrary != null) {
            LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), programLibrary.theme));
            rootView = localInflater.inflate(R.layout.subs_vods_navigation, container, false);
        } else {
            rootView = inflater.inflate(R.layout.subs_vods_navigation, container, false);
        }
        navigationViewPager = (ViewPager) rootView.findViewById(R.id.subs_vod_category_pager);
        navigationTabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.subs_vod_category_pager_tab_strip);

        rootView.setContentDescription(rootView.getContext().getString(title));
        // The pager and tab strip are wired up only when the layout contains the pager.
        if (navigationViewPager != null) {
            navigationPagerAdapter = new NavigationItemsPagerAdapter(getChildFragmentManager());
            navigationViewPager.setAdapter(navigationPagerAdapter);
            navigationTabStrip.setViewPager(navigationViewPager);
        }

        if (savedInstanceState != null) {
            // The position is only stored here; it is applied after the tree loads, because before
            // that the pager has no pages.
            selectedMenuPosition = savedInstanceState.getInt("position", 0);
        }

        getMenuStructure();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (navigationViewPager != null) {
            outState.putInt("position", navigationViewPager.getCurrentItem());
        }
    }

    private void getMenuStructure() {
        // No error listener is passed, so a failed load leaves the pager without pages.
        dataProvider.getNavigationTree(new Consumer<List<NavigationItem>>() {
            @Override
            public void accept(List<NavigationItem> response) throws Exception {
                // The callback can arrive after the fragment is detached, when its views and
                // activity can no longer be used, so nothing is done then.
                if (!isAdded()) return;
                if (navigationPagerAdapter != null) {
                    navigationPagerAdapter.setNavigationItems(response);
                    navigationTabStrip.notifyDataSetChanged();
                }
                if (navigationViewPager != null && !Utility.isEmpty(response)) {
                    navigationViewPager.setCurrentItem(selectedMenuPosition);
                }
            }
        }, null);
    }

    private KatsomoContentNavigationFragment createKatsomoContentNavigationFragment(NavigationItem navigationItem) {
        Bundle args = new Bundle();
        args.putParcelable("navigation_item", navigationItem);
        // Needs a non-null programLibrary; getItem only reaches this once navigation items have
        // loaded.
        args.putLong("svod_product_id", programLibrary.svodProductId);
        KatsomoContentNavigationFragment fragment = new KatsomoContentNavigationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand through getItem and may destroy and
     * recreate them with their saved state as the user swipes.
     */
    public class NavigationItemsPagerAdapter extends FragmentStatePagerAdapter {
        private List<NavigationItem> navigationItems;

        public NavigationItemsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setNavigationItems(List<NavigationItem> items) {
            navigationItems = items;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return createKatsomoContentNavigationFragment(navigationItems.get(position));
        }

        @Override
        public int getCount() {
            return (navigationItems != null ? navigationItems.size() : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            if (navigationItems != null && position >= 0 && position < navigationItems.size()) {
                title =  navigationItems.get(position).getTitle();
            }
            // A missing title or out-of-range position shows "-" in the tab.
            return (title != null ? title : "-");
        }
    }
}
