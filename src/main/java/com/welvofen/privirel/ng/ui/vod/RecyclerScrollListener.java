/*
 * Asks a data loader for more items when a list laid out by a LinearLayoutManager nears its end.
 * On each scroll callback it compares the last completely visible position with the adapter's item
 * count. When that position is within ten items of the end, the load is posted to the RecyclerView
 * to run one millisecond later.
 */
package com.welvofen.privirel.ng.ui.vod;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    public interface DataLoader {
        void loadMoreData();
    }

    private final DataLoader adapter;
    private final LinearLayoutManager layoutManager;

    public RecyclerScrollListener(DataLoader adapter, LinearLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
        if (adapter != null && layoutManager != null) {
            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            // With 50 items, any last fully visible position of 40 or more triggers a load, and it
            // does so again on every scroll event in that range, so the loader may be called many
            // times in a row. With fewer than ten items the threshold is negative, so even
            // NO_POSITION (-1) triggers a load.
            if (lastVisibleItem >= totalItemCount - 10) {
                // load outside of the scroll callback itself
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadMoreData();
                    }
                }, 1);
            }
        }
    }
}
