/*
 * Scrolls a horizontal day list so that a newly selected day comes fully into view, working from a
 * LinearLayoutManager's visible range. A selection on a clipped edge item is pulled in with half
 * an item of space beyond its edge. A selection off screen scrolls by skipPerDay pixels for each
 * day of distance. A selection already fully inside the range causes no scroll.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DayOnSelectedChangedListener implements DayAdapter.OnSelectedChangedListener {
    private RecyclerView dayList;
    private int skipPerDay;

    public DayOnSelectedChangedListener(RecyclerView dayList, int skipPerDay) {
        this.dayList = dayList;
        this.skipPerDay = skipPerDay;
    }

    @Override
    public void selectedChanged(int oldSelected, int newSelected) {
        dayList.invalidate();

        LinearLayoutManager layoutManager = (LinearLayoutManager) dayList.getLayoutManager();
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int lastItem = layoutManager.findLastVisibleItemPosition();

        // Relies on child 0 being the first visible item. With left -30 and width 100 it scrolls
        // by -80, bringing the item fully into view with half its width to spare.
        if (firstItem == newSelected) {
            View firstView = dayList.getChildAt(0);
            if (firstView.getLeft() < 0) {
                dayList.smoothScrollBy(
                        firstView.getLeft() - (firstView.getWidth() / 2),
                        0
                );
            }
        } else if (lastItem == newSelected) {
            View lastView = dayList.getChildAt(dayList.getChildCount() - 1);
            if (lastView.getRight() > dayList.getWidth()) {
                // With a 1000-pixel list and the last item at left 950 with width 100, this
                // scrolls by 100 - 50 + 50 = 100.
                dayList.smoothScrollBy(
                        lastView.getWidth() - (dayList.getWidth() - lastView.getLeft()) + (lastView.getWidth() / 2),
                        0
                );
            }
        } else if (newSelected < firstItem) {
            dayList.smoothScrollBy(-(firstItem - newSelected) * skipPerDay, 0);
        } else if (newSelected > lastItem) {
            dayList.smoothScrollBy((newSelected - lastItem) * skipPerDay, 0);
        }
    }
}
