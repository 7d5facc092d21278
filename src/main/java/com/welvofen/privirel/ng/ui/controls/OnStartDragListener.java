package com.welvofen.privirel.ng.ui.controls;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets an item start a drag on its own holder, so the drag can begin from a handle instead of only
 * a long press.
 */
public interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
