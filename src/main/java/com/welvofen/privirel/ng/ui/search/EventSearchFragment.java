/*
 * Shows event search results as a vertical list backed by EventSearchAdapter, and shows a
 * no-results text when the adapter reports that a query found nothing. The fragment passes itself
 * to the adapter as its NoSearchResultsListener, and a RecyclerScrollListener asks the adapter for
 * more pages while the list scrolls. Each query change, including the one onResume reads from the
 * hosting SearchActivity, first hides the no-results text and then hands the query to the adapter,
 * which either starts a new search or reports no results again. The item decoration is registered
 * with the default EventBus from onStart to onStop.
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

public class EventSearchFragment extends Fragment implements SearchFragment.SearchQueryListener, NoSearchResultsListener {
    private EventSearchAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView noSearchResultsView;
    private CastOffsetItemDecoration castOffsetItemDecoration = new CastOffsetItemDecoration();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.event_search, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Row changes do not change the size of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        noSearchResultsView = rootView.findViewById(R.id.no_search_content_text);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new EventSearchAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        // The scroll listener calls the adapter's loadMoreData as scrolling goes on, using the
        // layout manager.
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
        // The hosting activity must be a SearchActivity, or this cast fails.
        searchQueryChanged(((SearchActivity) getActivity()).getSearchQuery());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so the decoration gets bus events only while the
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
        // Hidden before the adapter runs, because setSearchQuery may at once call
        // onNoSearchResultsReceived and show it again.
        noSearchResultsView.setVisibility(View.GONE);
        adapter.setSearchQuery(query);
    }
}
