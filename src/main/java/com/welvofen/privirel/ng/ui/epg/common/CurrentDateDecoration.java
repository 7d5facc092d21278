package com.welvofen.privirel.ng.ui.epg.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a bar of the given color and height along the bottom of the selected day in a day list
 * backed by a DayAdapter. The list is invalidated when the selection changes, which redraws it.
 */
public class CurrentDateDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public CurrentDateDecoration(int color, int height) {
        this.height = height;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Nothing is drawn for lists backed by other adapters.
        if (!(parent.getAdapter() instanceof DayAdapter)) {
            return;
        }
        // Only laid-out children are checked, so a selected day scrolled out of view gets no bar.
        int selected = ((DayAdapter) parent.getAdapter()).getSelected();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == selected) {
                // Translation is added so the bar follows item animations.
                float left = child.getLeft() + child.getTranslationX();
                float bottom = child.getBottom() + child.getTranslationY();
                // The bar sits inside the item's bottom edge: height 4 and bottom 100 give 96 to
                // 100. Drawn over the items, so it covers their content.
                canvas.drawRect(left, bottom - height, left + child.getWidth(), bottom, paint);
                break;
            }
        }
    }
}
