/*
 * Base fragment for tabbed pagers. Subclasses supply the adapter through createPagerAdapter, which
 * onCreateView calls each time the view is created. The base class wires a ViewPager to a
 * TabLayout with custom tab views and logs a screen view on every page selection and on resume.
 * setUseTabLayout takes effect only if it is called before onCreateView, the only place the flag
 * is read.
 */
package com.welvofen.privirel.ng.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.google.android.material.tabs.TabLayout;

public abstract class GenericPagerFragmentBase extends Fragment {

	private ViewPager pager;
	private GenericFragmentStatePagerAdapter adapter;
	private boolean useTabLayout = true;

	//-----------------------------------------------------------------------------------------
	protected abstract GenericFragmentStatePagerAdapter createPagerAdapter();

	//-----------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.generic_pager, container, false);
		pager = view.findViewById(R.id.pager);
		adapter = createPagerAdapter();
		pager.setAdapter(adapter);
		// onPageSelected is not delivered for the initial page, which is why onResume also logs
		// the current item.
		pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int newPosition) {
				updateScreenName(newPosition);
			}
		});

		TabLayout tabLayout = view.findViewById(R.id.tabs);
		if (useTabLayout) {
			// Small screens use fixed tabs that share the width. Larger ones use scrollable tabs.
			tabLayout.setTabMode(getResources().getBoolean(R.bool.small_screen) ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
			tabLayout.setupWithViewPager(pager);
			// Runs after setupWithViewPager has created one tab per adapter page, and gives each
			// of those tabs the custom view for the same position.
			for (int i = 0; i < tabLayout.getTabCount(); ++i) {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if (tab != null) {
					tab.setCustomView(adapter.getTabView(LayoutInflater.from(getContext()), i));
				}
			}
		} else {
			// The tabs are hidden but the pager still works by swiping.
			tabLayout.setVisibility(View.GONE);
		}

		return view;
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// Assumes onCreateView has run, since pager and adapter are assigned only there.
		updateScreenName(pager.getCurrentItem());
	}

	//-----------------------------------------------------------------------------------------
	private void updateScreenName(int position) {
		// Pages whose analytics name is null are not logged.
		if (adapter.getPageAnalyticsName(position) != null) {
			PrivirelAnalytics.INSTANCE.logScreenView(adapter.getPageAnalyticsName(position));
		}
	}

	//-----------------------------------------------------------------------------------------
	public int getCount() {
		return adapter.getCount();
	}

	//-----------------------------------------------------------------------------------------
	protected void setUseTabLayout(boolean useTabLayout) {
		this.useTabLayout = useTabLayout;
	}

	//-----------------------------------------------------------------------------------------
	public Fragment getCurrentFragment() {
		// Returns null when the current position has no instantiated fragment in the adapter's
		// map, for example before the pager has laid out its pages.
		return (Fragment) adapter.getFragments().get(pager.getCurrentItem());
	}

	//-----------------------------------------------------------------------------------------
	public ViewPager getPager() {
		return pager;
	}

}
