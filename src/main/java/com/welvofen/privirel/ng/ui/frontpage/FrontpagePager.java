/*
 * Front page fragment with a two-tab ViewPager (watch now and upcoming) and a TabLayout bound to
 * it. The inner Adapter maps positions to page types and supplies fragments, titles and custom tab
 * views. Page changes and onResume report a screen view named after that page type. Activity
 * intent extras can preselect a tab or open a news item once, and are removed after use so a later
 * resume does not repeat them. onResume also sets the home content category, may show a delayed
 * tutorial on the upcoming tab and refreshes the login prompt.
 */
package com.welvofen.privirel.ng.ui.frontpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.ui.LoginPromptHelper;
import com.welvofen.privirel.ng.ui.frontpage.content.NewsFragment;
import com.welvofen.privirel.ng.ui.frontpage.content.UpcomingFragment;
import com.welvofen.privirel.ng.ui.frontpage.content.WatchNowFragment;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FrontpagePager extends Fragment {

    /**
     * These values serve both as page types stored in Adapter.pages and as tab positions; the
     * tutorial uses UPCOMING_TAB_INDEX directly as a child index in the tab strip.
     */
    private static final int WATCH_NOW_TAB_INDEX = 0;
    private static final int UPCOMING_TAB_INDEX = 1;

    private ViewPager pager;
    private TabLayout tabLayout;
    private LoginPromptHelper loginPrompt;
    private Adapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frontpage_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pager = view.findViewById(R.id.pager);
        adapter = new Adapter(view.getContext(), getChildFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateScreenName(position);
            }
        });
        tabLayout = view.findViewById(R.id.tabs);
        // Small screens get fixed tabs that share the width; other screens get scrollable tabs.
        tabLayout.setTabMode(getResources().getBoolean(R.bool.small_screen) ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(pager);

        // setupWithViewPager builds the tabs from the adapter's titles, so custom views can only
        // be attached after it; each one gets a view id chosen by page type.
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(adapter.getTabView(LayoutInflater.from(getContext()), i));
            }
        }

        AppUtility.setActionBarTitle(this, getString(R.string.new_tab_home));

        Intent intent = getActivity().getIntent();
        // The extra is removed once applied, so the tab is not forced again when the view is
        // recreated from the same intent.
        if (intent.hasExtra("selected_page")) {
            int selectedPage = intent.getIntExtra("selected_page", 0);
            pager.setCurrentItem(selectedPage);
            intent.removeExtra("selected_page");
        }

        loginPrompt = new LoginPromptHelper(view);

        final TextView registerButton = view.findViewById(R.id.register_button);
        registerButton.setText(DialogUtil.getRegisterButtonMessageId());

        ViewCompat.requestApplyInsets(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Home);
        // onPageSelected does not fire for the page already showing when the fragment resumes, so
        // the current page is reported here as well.
        updateScreenName(pager.getCurrentItem());
        if (TutorialManager.shouldShowTutorial(getContext(), TutorialManager.TutorialId.FrontPageUpcoming)) {
            Runnable runnable = new Runnable() {
                public void run() {
                    showTutorialForUpcomingTab(tabLayout);
                }
            };
            // The tutorial runs 100 ms later on the UI thread through the pager rather than inside
            // onResume; it appears only if a tab strip with more than one child is found by then.
            pager.postDelayed(runnable, 100);
        }

        loginPrompt.updateVisibility(getContext());

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            // A news request is consumed once: both extras are removed before showing, and news_id
            // stays null when only "news" is present.
            if (intent.hasExtra("news")) {
                intent.removeExtra("news");

                String news_id = null;
                if (intent.hasExtra("news_id")) {
                    news_id = intent.getStringExtra("news_id");
                    intent.removeExtra("news_id");
                }
                NewsFragment.showNews(news_id, getActivity(), getChildFragmentManager());
            }
        }
    }

    private void updateScreenName(int position) {
        Analytics.screenView(getPageName(adapter.getPageType(position))).send();
    }

    /**
     * Only the two known page types have names; any other value throws IllegalArgumentException.
     */
    private static String getPageName(int page_type) {
        switch (page_type) {
            case WATCH_NOW_TAB_INDEX:
                return "Home_now";
            case UPCOMING_TAB_INDEX:
                return "Home_record";
            default:
                throw new IllegalArgumentException();

        }
    }



    /**
     * Walks down from the TabLayout through groups that have exactly one child until it reaches a
     * group with several children, which is treated as the tab strip. A single non-group child or
     * an empty group ends the walk with nothing found, and then no tutorial is shown.
     */
    private void showTutorialForUpcomingTab(TabLayout tabLayout) {
        ViewGroup tabs = tabLayout;
        while (tabs != null && tabs.getChildCount() == 1) {
            View tabsChildView = tabs.getChildAt(0);
            if (tabsChildView instanceof ViewGroup) {
                tabs = (ViewGroup) tabsChildView;
            } else {
                tabs = null;
            }
        }

        boolean hasTabs = tabs != null && tabs.getChildCount() > 1;
        if (hasTabs) {
            TutorialManager.showTutorial(getActivity(), tabs.getChildAt(UPCOMING_TAB_INDEX),
                    TutorialManager.TutorialId.FrontPageUpcoming, R.string.tutorial_frontpage_upcoming, "frontpage-view");
        }
    }

    /**
     * Page order comes from pages; with the two entries added in the constructor, position 0 is
     * watch now and position 1 is upcoming.
     */
    private static class Adapter extends FragmentStatePagerAdapter {
        private final Context context;
        private final List<Integer> pages = new ArrayList<>();

        public Adapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
            pages.add(WATCH_NOW_TAB_INDEX);
            pages.add(UPCOMING_TAB_INDEX);
        }

        /**
         * An unknown page type makes getItem throw, while getPageTitle returns null and getTabView
         * keeps the inflated view's own id.
         */
        @Override
        public Fragment getItem(int position) {
            int page_type = pages.get(position);
            switch (page_type) {
                case WATCH_NOW_TAB_INDEX:
                    return WatchNowFragment.newInstance();
                case UPCOMING_TAB_INDEX:
                    return UpcomingFragment.newInstance();
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (pages.get(position)) {
                case WATCH_NOW_TAB_INDEX:
                    return context.getString(R.string.fp_tab_title_watch_now);
                case UPCOMING_TAB_INDEX:
                    return context.getString(R.string.fp_tab_title_upcoming);
                default:
                    return null;
            }
        }

        int getPageType(int position) {
            return pages.get(position);
        }

        /**
         * Inflated without a parent, so the tab supplies its own layout params; the lint
         * suppression covers that null root. Each tab view gets a fixed id chosen by its page
         * type.
         */
        @SuppressLint("InflateParams")
        View getTabView(LayoutInflater inflater, int position) {
            View view = inflater.inflate(R.layout.frontpage_custom_tab_layout, null);
            switch (pages.get(position)) {
                case WATCH_NOW_TAB_INDEX:
                    view.setId(R.id.frontpage_tab_watch_now);
                    break;
                case UPCOMING_TAB_INDEX:
                    view.setId(R.id.frontpage_tab_upcoming);
                    break;
            }
            return view;
        }

    }

}
