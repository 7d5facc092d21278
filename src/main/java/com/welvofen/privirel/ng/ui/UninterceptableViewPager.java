/*
 * ViewPager that, once it intercepts or handles a touch event, tells its parent to stop
 * intercepting, so ancestors cannot take over the gesture. Exceptions thrown while deciding
 * interception are caught and reported as not intercepting.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class UninterceptableViewPager extends ViewPager {

  public UninterceptableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    try {
      boolean result = super.onInterceptTouchEvent(event);
      if (result)
        getParent().requestDisallowInterceptTouchEvent(true);

      return result;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = super.onTouchEvent(event);
    if (result)
      getParent().requestDisallowInterceptTouchEvent(true);
    return result;
  }
}
