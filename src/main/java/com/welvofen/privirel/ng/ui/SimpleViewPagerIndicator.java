/*
 * Shows one dot image per ViewPager page and highlights the current one. setViewPager makes this
 * view the pager's page-change listener. notifyDataSetChanged, also reached through
 * onDataSetChanged, rebuilds the dots from the adapter count, so it must run after a pager with an
 * adapter is set. Page selections repaint the dots, and tapping a dot moves the pager to that
 * page. Every pager event is then passed on to an optional second listener, because the pager
 * holds only this view as its listener.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleViewPagerIndicator extends LinearLayout
    implements ViewPager.OnPageChangeListener, DataSetListener {

  private ViewPager pager;
  private LinearLayout itemContainer;

  private List<ImageView> items;
  private ViewPager.OnPageChangeListener onPageChangeListener;

  /**
   * Shared by every dot; it reads the Integer page index that notifyDataSetChanged stores as each
   * dot's tag.
   */
  private OnClickListener itemClickListener = new OnClickListener() {
    @Override
    public void onClick(final View view) {
      final int page = (int) view.getTag();
      pager.setCurrentItem(page);
    }
  };

  private Context context;

  public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setup();
  }

  /**
   * Repaints every dot: the one at position gets the on drawable and the rest get the off
   * drawable. Does nothing until a pager with an adapter is set.
   */
  private void setCurrentItem(final int position) {
    if (pager == null)
      return;
    if (pager.getAdapter() == null)
      return;
    final int num = pager.getAdapter().getCount();
    for (int i = 0; i < num; ++i) {
      ImageView view = items.get(i);
      if (view != null) {
        view.setImageResource(i == position ?
                R.drawable.ic_intro_pager_on: R.drawable.ic_intro_pager_off);
      }
    }
  }

  private void setup() {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater != null) {
      inflater.inflate(R.layout.view_pager_indicator, this);
      itemContainer = (LinearLayout)findViewById(R.id.pager_indicator_container);
      // The item list is created only when the inflater exists, together with the container
      // lookup.
      items = new ArrayList<ImageView>();
    }
  }

  public OnPageChangeListener getOnPageChangeListener() {
    return onPageChangeListener;
  }

  public ViewPager getViewPager() {
    return pager;
  }

  public void notifyDataSetChanged() {
    if (pager == null)
      return;
    if (pager.getAdapter() == null)
      return;
    // Old dots are removed before the page-count check, so a pager that drops to one page ends up
    // with no dots rather than stale ones.
    itemContainer.removeAllViews();
    items.clear();
    Resources resources = context.getResources();
    int pad_v = resources.getDimensionPixelSize(R.dimen.paging_indicator_pad_v);
    int pad_h = resources.getDimensionPixelSize(R.dimen.paging_indicator_pad_h);
    // A single page shows no indicator at all.
    if (pager.getAdapter().getCount() == 1)
      return;
    for (int i = 0; i < pager.getAdapter().getCount(); ++i){
      ImageView item = new ImageView(context);
      item.setId(R.id.page_indicator_item);
      item.setPadding(pad_h, pad_v, pad_h, pad_v);
      // The initial highlight comes from the pager's current item; later changes arrive through
      // onPageSelected.
      item.setImageResource(i == pager.getCurrentItem() ?
          R.drawable.ic_intro_pager_on: R.drawable.ic_intro_pager_off);
      item.setTag(i);
      item.setOnClickListener(itemClickListener);
      items.add(item);
      itemContainer.addView(item);
    }
  }

  @Override
  public void onDataSetChanged() {
    notifyDataSetChanged();
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    if (onPageChangeListener != null)
      onPageChangeListener.onPageScrollStateChanged(state);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {
    if (onPageChangeListener != null)
      onPageChangeListener.onPageScrolled(position, positionOffset,
                                          positionOffsetPixels);
  }

  @Override
  public void onPageSelected(int position) {
    // Repaints first and then forwards the event, so the second listener sees the dots already
    // updated.
    setCurrentItem(position);

    if (onPageChangeListener != null)
      onPageChangeListener.onPageSelected(position);
  }

  public void setOnPageChangeListener(OnPageChangeListener listener) {
    this.onPageChangeListener = listener;
  }

  public void setViewPager(ViewPager pager) {
    this.pager = pager;
    // Replaces whatever single listener the pager had, so other listeners must be registered
    // through setOnPageChangeListener on this view instead.
    this.pager.setOnPageChangeListener(this);
  }

}
