/*
 * Shows the VOD search grid for one search target taken from the fragment arguments. It builds the
 * adapter and uses it as both the grid's adapter and scroll listener, with this fragment as its
 * no-results listener. On resume and on each query change it hides the no-results text and hands
 * the query to the adapter, which reports back when the search comes up empty.
 */
package com.welvofen.privirel.ng.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;

import privirel.ng.data.SearchResult;

public class VodSearchFragment extends Fragment implements SearchFragment.SearchQueryListener, NoSearchResultsListener {

    public static String KEY_SEARCH_TARGET = "search_target";

    private VodSearchAdapter adapter;
    private GridView gridView;
    private TextView noResultsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vod_search, container, false);

        gridView = view.findViewById(R.id.vod_search_grid);
        Bundle args = getArguments();
        noResultsView = view.findViewById(R.id.no_search_content_text);
        // The arguments must be present and hold the search target under KEY_SEARCH_TARGET; 8 is
        // handed to the adapter as its search version.
        adapter = new VodSearchAdapter(getActivity(), (SearchResult.SearchResultType) args.getSerializable(KEY_SEARCH_TARGET), this, 8);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(adapter);

        return view;
    }

    @Override
    public void onNoSearchResultsReceived() {
        noResultsView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be a SearchActivity. Resuming resubmits its current query, which
        // the adapter ignores when it is unchanged unless that search ended empty.
        SearchActivity searchActivity = (SearchActivity) getActivity();
        searchQueryChanged(searchActivity.getSearchQuery());
    }

    @Override
    public void searchQueryChanged(String searchQuery) {
        // Hidden before the adapter call so the adapter's no-results callback can show it again.
        noResultsView.setVisibility(View.GONE);
        adapter.setSearchQuery(searchQuery);
    }
}
