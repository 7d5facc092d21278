/*
 * Feeds a grid with VOD search results fetched from the application's VOD search provider in pages
 * of 50. setSearchQuery clears the list and starts the first page, and loadMoreData asks for the
 * next page at offset vods.size(). While a request is pending, getCount adds one trailing row that
 * getView fills with the shared progress view. Each callback compares the search generation
 * captured at request time with the current one, so answers for a replaced query are dropped. A
 * short page or an error marks the search complete, and an empty first page notifies the listener.
 */
package com.welvofen.privirel.ng.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.LoadingAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.VodUtil;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.SearchResult;
import privirel.ng.data.VodSearchResult;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Watchable;

public class VodSearchAdapter extends LoadingAdapter {

    /**
     * Keeps the views of one grid cell and the result bound to it by getView, so a click opens the
     * details of that result's watchable, when it has one.
     */
    public static class ViewHolder implements View.OnClickListener {

        Context context;
        VodSearchResult searchResult;
        View view;
        FrameLayout vodCoverImageLayout;
        ImageView cover;
        TextView title;

        public ViewHolder(View view, FrameLayout vodCoverImageLayout, ImageView cover, TextView title) {
            this.view = view;
            this.vodCoverImageLayout = vodCoverImageLayout;
            this.cover = cover;
            this.title = title;

            view.setOnClickListener(this);
        }

        /**
         * Inflates the cell without attaching it and stores the holder as the view's tag, which is
         * how getView later reuses a recycled cell.
         */
        public static ViewHolder create(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vodView = inflater.inflate(R.layout.ng_vod_grid_item, parent, false);

            FrameLayout vodCoverImageLayout = vodView.findViewById(R.id.vod_grid_item_image_layout);
            ImageView cover = vodView.findViewById(R.id.vod_cover);
            TextView title = vodView.findViewById(R.id.vod_title);
            ViewHolder viewHolder = new ViewHolder(vodView, vodCoverImageLayout, cover, title);
            viewHolder.context = context;
            vodView.setTag(viewHolder);

            return viewHolder;
        }

        @Override
        public void onClick(View v) {
            if (searchResult.getWatchableItem() != null) {
                WatchableUtil.openWatchableDetails(searchResult.getWatchableItem(), null, context, null);
            }
        }
    }

    /**
     * Page size for each request; a response shorter than this means the provider has no more
     * results.
     */
    private static final int VOD_LOAD_SIZE = 50;


    final private Context context;
    private List vods;
    private boolean loading = false;
    private boolean allVodsLoaded = false;
    private View progressView;
    private String searchQuery;
    private SearchResult.SearchResultType searchType;
    private NoSearchResultsListener listener;
    /**
     * Passed unchanged to every search request.
     */
    private Integer version;
    /**
     * Bumped on every new query; callbacks compare it with the value they captured to ignore
     * results of an older query.
     */
    private int searchGeneration = 0;

    public VodSearchAdapter(Context context, SearchResult.SearchResultType searchType, NoSearchResultsListener listener, Integer version) {
        super(16);

        this.context = context;
        this.listener = listener;
        this.searchType = searchType;
        this.version = version;

        this.vods = new ArrayList();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressView = inflater.inflate(R.layout.loading_progress_bar, null);
    }

    @Override
    public int getCount() {
        int count = vods.size();

        // With 50 results and a request pending the count is 51, and position 50 is the progress
        // row.
        return loading ? count + 1 : count;
    }


    @Override
    public Object getItem(int position) {
        return getVod(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Positions past the loaded results can only be the progress row.
        if (position >= vods.size()) {
            return progressView;
        }

        ViewHolder viewHolder;
        // The progress view carries no tag, so when it comes back as a recycled view a fresh
        // holder is built instead of casting a null tag.
        if (view == null || view.getTag() == null) {
            viewHolder = ViewHolder.create(context, parent);
            view = viewHolder.view;
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final VodSearchResult vod = (VodSearchResult) vods.get(position);
        viewHolder.title.setText(vod.getTitle());
        viewHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewHolder.searchResult = vod;

        Watchable watchable = vod.getWatchableItem();
        int width = context.getResources().getDimensionPixelSize(R.dimen.vod_cover_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.vod_cover_height);

        if (watchable != null) {
            Image image = watchable.getDefaultCoverImage();
            // Covers whose aspect ratio lies within 0.2 of 16:9 (about 1.78, so roughly 1.58 to
            // 1.98) get a landscape height derived from the cover width.
            if (image != null && Math.abs(image.getOriginalAspectRatio() - 16f / 9) < 0.2f) {
                viewHolder.vodCoverImageLayout.setLayoutParams(new LinearLayout.LayoutParams(width, VodUtil.getHeightFromWidth(CoverOrientation.Landscape, width)));
            }

            String url = watchable.getImageUrl(width, height);
            ImageLoader.loadImage(viewHolder.cover.getContext(), url, viewHolder.cover);
        } else if (vod.getExternalId() != null) {
            if (!Utility.isEmpty(vod.getImageUrl())) {
                ImageLoader.loadImage(context, vod.getImageUrl(), viewHolder.cover);
            } else {
                viewHolder.cover.setImageResource(R.drawable.program_details_placeholder);
            }
        }

        return view;
    }

    /**
     * Returns null for the progress row or any position past the loaded results.
     */
    public VodSearchResult getVod(int position) {
        if (position < vods.size()) {
            return (VodSearchResult) vods.get(position);
        } else {
            return null;
        }
    }

    @Override
    protected void loadMoreData() {

        // Allows only one request at a time, none after the search is complete, and none before a
        // query is set.
        if (!allVodsLoaded && !loading && searchQuery != null) {
            loading = true;
            final int generation = searchGeneration;
            // Refreshes first so the progress row appears while the request runs.
            notifyDataSetChanged();
            // The offset is the current result count, so after one full page the next request
            // starts at 50.
            PrivirelApplication.getInstance().getVodSearchProvider().search(searchQuery, searchType, vods.size(), VOD_LOAD_SIZE, version, response -> {
                if (generation != searchGeneration) {
                    return;
                }
                VodSearchResult[] vodDetails = (VodSearchResult[]) response;
                // A null response only ends loading without marking the search complete, so a
                // later call can request the same page again.
                if (vodDetails != null) {
                    if (vodDetails.length < VOD_LOAD_SIZE) {
                        allVodsLoaded = true;
                        // vods is still empty here only if this was the first page, so an empty
                        // later page does not trigger the no-results notice.
                        if (listener != null && vodDetails.length == 0 && vods.size() == 0) {
                            listener.onNoSearchResultsReceived();
                        }
                    }

                    Collections.addAll(vods, vodDetails);
                }
                loading = false;
                notifyDataSetChanged();
            }, error -> {
                if (generation != searchGeneration) {
                    return;
                }
                // An error marks the search complete, so no further pages are requested for this
                // query, and the listener is not notified.
                allVodsLoaded = true;
                loading = false;
                notifyDataSetChanged();
            });
        }
    }

    public void setSearchQuery(String query) {

        // Only a non-null query that differs from the current one restarts the search; repeating
        // the same query keeps the loaded results.
        if (query != null && (searchQuery == null || !searchQuery.equals(query))) {
            searchQuery = query;
            searchGeneration++;
            // Resetting loading lets the new first page start at once, even while a request for
            // the old query is still pending.
            loading = false;
            allVodsLoaded = false;
            this.vods.clear();
            loadMoreData();
        } else if (vods.size() == 0 && allVodsLoaded && listener != null) {
            listener.onNoSearchResultsReceived();
        }
    }
}
