/*
 * Loads link search results page by page into a RecyclerView, showing a loading row at the end
 * while a request runs. setSearchQuery resets the list for a new query and requests the first
 * page; the scroll listener calls loadMoreData for further pages, each offset by the number of
 * links held. Results are appended as they arrive, with no further processing. A request
 * generation counter makes callbacks from an earlier query return without changes, and stable ids
 * are enabled with position-based ids.
 */
package com.welvofen.privirel.ng.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.vod.RecyclerScrollListener;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.ng.data.LinkSearchResult;

public class LinkSearchAdapter extends RecyclerView.Adapter implements RecyclerScrollListener.DataLoader {
    private static final int ITEM_VIEW_TYPE_CONTENT = 0;
    private static final int ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR = 1;

    private String searchQuery;
    private boolean loading = false;
    /**
     * Incremented for each new query; each callback returns without changes if the value it
     * captured differs.
     */
    private int requestGeneration = 0;
    /**
     * Set on a short page or an error, which stops paging until a new query resets it.
     */
    private boolean allDataLoaded = false;
    private List links;
    private Context context;
    private NoSearchResultsListener listener;

    private class LinkViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView url;
        private TextView description;

        public LinkViewHolder(final View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.link_item_title);
            url = itemView.findViewById(R.id.link_item_url);
            description = itemView.findViewById(R.id.link_item_description);

            // Only the URL text is clickable, not the whole row.
            url.setOnClickListener(urlClickAction);
        }
    }

    private View.OnClickListener urlClickAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The URL comes from the tag set in onBindViewHolder; a view with no tag does nothing.
            String url = (String) view.getTag();
            if (url != null) {
                ActivityUtil.openUrlToWebView(context, url);
            }
        }
    };

    public LinkSearchAdapter(Context context, NoSearchResultsListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        links = new ArrayList();
        // Needed for getItemId below to be used by the RecyclerView.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return links.size() + ((loading) ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR) {
            // Long.MAX_VALUE cannot collide with a content row's id, since those are int
            // positions.
            return Long.MAX_VALUE;
        } else {
            return position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (loading == true && position == getItemCount() - 1) {
            return ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR;
        } else {
            return ITEM_VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public void loadMoreData() {
        loadMoreData(50);
    }

    public void loadMoreData(int batchSize) {
        if (loading == false && allDataLoaded == false && searchQuery != null) {
            // Set before the request, so a second call while it is in flight returns at once.
            loading = true;
            notifyDataSetChanged();
            final int generation = requestGeneration;

            PrivirelApplication.getInstance().getLinkSearchProvider().search(searchQuery, links.size(), batchSize,
                    linkSearchResults -> {
                        if (generation != requestGeneration) {
                            return;
                        }
                        // A page shorter than 50 ends paging; an empty first page means the query
                        // found nothing, so the listener is told.
                        if (linkSearchResults.length < 50) {
                            allDataLoaded = true;
                            if (listener != null && linkSearchResults.length == 0 && links.size() == 0) {
                                listener.onNoSearchResultsReceived();
                            }
                        }

                        // Appends every link from the page, or none for an empty page.
                        Collections.addAll(links, linkSearchResults);

                        loading = false;
                        notifyDataSetChanged();
                    },
                    error -> {
                        if (generation != requestGeneration) {
                            return;
                        }
                        // A failed search stops paging for this query.
                        allDataLoaded = true;
                        loading = false;
                        notifyDataSetChanged();
                    });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row has no data to bind.
        if (getItemViewType(position) != ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR) {
            LinkViewHolder itemViewHolder = (LinkViewHolder) holder;
            LinkSearchResult link = (LinkSearchResult) links.get(position);

            itemViewHolder.title.setText(link.getTitle());
            itemViewHolder.description.setText(link.getDescription());
            itemViewHolder.url.setText(link.getUrl());
            // Stored as the tag so urlClickAction can open it.
            itemViewHolder.url.setTag(link.getUrl());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR) {
            View loadingProgressBar = LayoutInflater.from(context).inflate(R.layout.loading_progress_bar, parent, false);
            return new GenericViewHolder(loadingProgressBar);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.link_search_item, parent, false);
            return new LinkViewHolder(v);
        }
    }

    /**
     * A new non-null query that differs from the current one clears the list and starts paging
     * again; clearing loading first keeps loadMoreData from returning early.
     */
    public void setSearchQuery(String query) {
        if (query != null && (searchQuery == null || !searchQuery.equals(query))) {
            searchQuery = query;
            links.clear();
            requestGeneration++;
            loading = false;

            allDataLoaded = false;
            loadMoreData();
        } else if (links.size() == 0 && allDataLoaded) {
            if (listener != null) {
                listener.onNoSearchResultsReceived();
            }
        }
    }
}
