/*
 * Adapts a list of FragmentStatePage descriptors to a ViewPager. The page count, titles, tab views
 * and analytics names all come from that list, while fragments are built on demand by a
 * caller-supplied factory keyed by page type. Fragments that are currently instantiated are
 * tracked by position in a SparseArray: they are added in instantiateItem and removed in
 * destroyItem, so getFragments exposes only the pages the pager now holds. The list is raw-typed,
 * and each element is cast to FragmentStatePage when read.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welvofen.privirel.R;

import java.util.List;

public class GenericFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Describes one page. type selects the fragment from the factory, pageIdRes becomes the tab
	 * view's id, pageNameRes is the string resource for the title, and a null pageAnalyticsName
	 * makes GenericPagerFragmentBase skip screen logging for that page.
	 */
	public static class FragmentStatePage {
		public final int type;
		public final int pageIdRes;
		public final int pageNameRes;
		public final String pageAnalyticsName;

		public FragmentStatePage(int type, int pageIdRes, int pageNameRes, String analyticsName) {
			this.type = type;
			this.pageIdRes = pageIdRes;
			this.pageNameRes = pageNameRes;
			this.pageAnalyticsName = analyticsName;
		}
	}


	/**
	 * getItem calls this whenever the state adapter needs a new fragment for a position, passing
	 * that page's type.
	 */
	public interface FragmentStatePageFactory {
		Fragment create(int pageType);
	}

	private final List pages;
	private final FragmentStatePageFactory pageFactory;
	private final Context context;
	/**
	 * Position-to-fragment map. It is valid only between instantiateItem and destroyItem for each
	 * position.
	 */
	private SparseArray fragments = new SparseArray<Fragment>();

	//-----------------------------------------------------------------------------------------
	public GenericFragmentStatePagerAdapter(FragmentManager supportFragmentManager, List pages, FragmentStatePageFactory factory, Context context) {
		super(supportFragmentManager);
		this.pages = pages;
		this.pageFactory = factory;
		this.context = context;
	}

	//-----------------------------------------------------------------------------------------
	public int getPageType(int position) {
		// Every element of pages must be a FragmentStatePage, or this cast throws
		// ClassCastException.
		return ((FragmentStatePage)pages.get(position)).type;
	}

	//-----------------------------------------------------------------------------------------
	public String getPageAnalyticsName(int position) {
		return ((FragmentStatePage)pages.get(position)).pageAnalyticsName;
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public Fragment getItem(int position) {
		return pageFactory.create(getPageType(position));
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super may return a fragment restored from saved state instead of one from getItem.
		// Recording the result here captures both cases.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Drops the entry before the base class tears the fragment down, so getFragments never
		// returns a fragment that is being destroyed.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public int getCount() {
		return pages.size();
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public CharSequence getPageTitle(int position) {
		// Resolves the page's string resource through the context passed to the constructor.
		return context.getString(((FragmentStatePage)pages.get(position)).pageNameRes);
	}

	//-----------------------------------------------------------------------------------------
	public SparseArray getFragments() {
		return fragments;
	}

	//-----------------------------------------------------------------------------------------
	public View getTabView(LayoutInflater layoutInflater, int position) {
		// Inflating with a null root means the layout_ params on the XML root are not applied. The
		// id is set so each tab can be found by its page's id resource.
		View tabView = layoutInflater.inflate(R.layout.generic_tab_layout, null);
		tabView.setId(((FragmentStatePage)pages.get(position)).pageIdRes);
		return tabView;
	}

}
