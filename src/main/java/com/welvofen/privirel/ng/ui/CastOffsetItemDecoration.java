/*
 * Pads the bottom of the last RecyclerView item by the height from the most recent
 * CastLayoutChangedEvent. When that height changes, it asks the RecyclerView it last decorated to
 * recompute its offsets. The event arrives through EventBus, so the decoration receives it only
 * while registered with a bus.
 */
package com.welvofen.privirel.ng.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ui.CastLayoutChangedEvent;

import org.greenrobot.eventbus.Subscribe;

public class CastOffsetItemDecoration extends RecyclerView.ItemDecoration {
    int castHeight = 0;
    private RecyclerView recyclerView;

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The last parent seen is kept so that the event handler has a RecyclerView to invalidate.
        recyclerView = parent;
        int position = parent.getChildAdapterPosition(view);
        // Only the item at the last adapter position gets the extra bottom offset.
        if (position == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = castHeight;
        }
    }

    /**
     * Sticky delivery hands over the latest event as soon as the object registers, so the height
     * is known even if the event was posted earlier.
     */
    @Subscribe(sticky = true)
    public void onCastLayoutChanged(CastLayoutChangedEvent event) {
        castHeight = event.height;
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }
}
