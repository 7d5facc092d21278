/*
 * Row of dot images showing the current page. Each setPageInfo call rebuilds the row from scratch,
 * with one dot per page and the dot at current drawn as selected.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvofen.privirel.R;

public class PageIndicator extends LinearLayout {
	private Context context;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setPageInfo(int current, int max) {
		// Clearing first keeps repeated calls from stacking dots. For example, current 2 and max 4
		// give four dots with the third selected, and max 0 leaves the row empty.
		this.removeAllViews();

		int pad_h = context.getResources().getDimensionPixelSize(R.dimen.paging_indicator_pad_h);

		for (int i = 0; i < max; i++) {
			ImageView iv = new ImageView(context);
			iv.setImageResource(
					i == current
							? R.drawable.page_indicator_selected
							: R.drawable.page_indicator_unselected);
			iv.setPadding(pad_h, 0, pad_h, 0);
			this.addView(iv);
		}
	}
}
