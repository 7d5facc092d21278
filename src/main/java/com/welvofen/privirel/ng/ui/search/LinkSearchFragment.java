/*
 * Shows link search results as a vertical list backed by LinkSearchAdapter, with a no-results text
 * shown when the adapter reports an empty query. The fragment is the adapter's
 * NoSearchResultsListener, and a RecyclerScrollListener asks the adapter for further pages while
 * the user scrolls. Every query change, including the one onResume reads from the hosting
 * SearchActivity, hides the no-results text before passing the query on, so the adapter can show
 * it again at once. The item decoration is registered on the default EventBus only between onStart
 * and onStop.
 */
package com.welvofen.privirel.ng.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.CastOffsetItemDecoration;
import com.welvofen.privirel.ng.ui.vod.RecyclerScrollListener;

import org.greenrobot.eventbus.EventBus;

public class LinkSearchFragment extends Fragment implements SearchFragment.SearchQueryListener, NoSearchResultsListener {
    private LinkSearchAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView noSearchResultsView;
    private CastOffsetItemDecoration castOffsetItemDecoration = new CastOffsetItemDecoration();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.link_search, container, false);

        recyclerView = rootView.findViewById(R.id.link_search_recycler_view);
        // Changes to the rows do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        noSearchResultsView = rootView.findViewById(R.id.no_search_content_text);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new LinkSearchAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        // Further pages are requested through the adapter's loadMoreData as the list scrolls.
        recyclerView.addOnScrollListener(new RecyclerScrollListener(adapter, layoutManager));
        recyclerView.addItemDecoration(castOffsetItemDecoration);

        return rootView;
    }

    @Override
    public void onNoSearchResultsReceived() {
        noSearchResultsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hosting activity must be a SearchActivity for this cast to work.
        searchQueryChanged(((SearchActivity) getActivity()).getSearchQuery());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so the decoration gets events only while the
        // fragment is started.
        EventBus.getDefault().register(castOffsetItemDecoration);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(castOffsetItemDecoration);
    }

    @Override
    public void searchQueryChanged(String query) {
        // Hidden first because the adapter may call onNoSearchResultsReceived during
        // setSearchQuery and show it again.
        noSearchResultsView.setVisibility(View.GONE);
        adapter.setSearchQuery(query);
    }
}
