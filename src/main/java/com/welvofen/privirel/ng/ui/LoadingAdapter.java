/*
 * BaseAdapter that acts as its own list scroll listener and asks the subclass to load more data
 * once scrolling nears the end of the list.
 */
package com.welvofen.privirel.ng.ui;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class LoadingAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	private int loadMoreThreshold;
	
	public LoadingAdapter() {
		// Default threshold is 10 items from the end.
		this(10);
	}

	public LoadingAdapter(int loadMoreThreshold) {
		super();
		this.loadMoreThreshold = loadMoreThreshold;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With a threshold of 10 and 50 items, this fires once the last visible position reaches
		// 40. It then fires again on each scroll callback while that stays true, so loadMoreData
		// can be called repeatedly.
		if (view.getLastVisiblePosition() >= totalItemCount - loadMoreThreshold) {
			loadMoreData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	protected abstract void loadMoreData();

	public void setLoadMoreThreshold(int loadMoreThreshold) {
		this.loadMoreThreshold = loadMoreThreshold;
	}
}
