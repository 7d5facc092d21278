/*
 * Lists search-history entries that match the typed text, followed by one final row that clears
 * the history. Tapping an entry starts SearchActivity with an ACTION_SEARCH intent carrying only
 * the "query" extra. Tapping the clear row wipes the stored history, empties the list and notifies
 * the listener.
 */
package com.welvofen.privirel.ng.ui.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

/**
 * An adapter that displays search suggestions
 */

public class SearchSuggestionAdapter extends BaseAdapter {

    public interface SearchSuggestionAdapterListener {
        void historyCleared();
    }

    private Context context;
    /**
     * Null until setSuggestions is first called and again after clearing; getCount treats null as
     * empty.
     */
    private List suggestions;
    private SearchSuggestionAdapterListener listener;

    public SearchSuggestionAdapter(Context context, SearchSuggestionAdapterListener listener) {

        this.context = context;
        this.listener = listener;
    }

    /**
     * A new view is inflated each time; the recycled view passed in is overwritten, not reused.
     */
    private View getSuggestionView(int position, View view, ViewGroup parent) {

        // Take in a suggestion view according to the R.layout.search_suggestion_item
        view = LayoutInflater.from(context).inflate(
                R.layout.search_suggestion_item,
                parent,
                false
        );

        TextView nameView = (TextView) view.findViewById(R.id.suggestion_item_name);

        // Take in the suggestion name
        final String name = (String) suggestions.get(position);

        nameView.setText(name);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "user_query" extra is set, so SearchActivity reports this search as coming
                // from a suggestion.
                Intent intent = new Intent(context, SearchActivity.class);

                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra("query", name);

                context.startActivity(intent);
            }
        });

        return view;
    }

    private View getClearView(final int position, View view, ViewGroup parent) {

        // Take in a clear view according to the R.layout.search_suggestion_clear_item
        view = LayoutInflater.from(context).inflate(
                R.layout.search_suggestion_clear_item,
                parent,
                false
        );

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivirelApplication.getInstance().getSearchHistoryManager().clearHistory();

                // Clear the suggestions
                setSuggestions(null);

                if(listener != null) {
                    listener.historyCleared();
                }
            }
        });

        return view;
    }

    /**
     * One more than the number of suggestions: 3 suggestions give 4 rows with the clear row at
     * position 3, and an empty or null list still shows the clear row.
     */
    @Override
    public int getCount() {

        // N amount of suggestions + trashcan icon for clearing the history
        return (suggestions != null ? suggestions.size() : 0) + 1;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 1 marks only the last row; every other position is a suggestion of type 0.
        final int SUGGESTION_COUNT = getCount();

        // The last one (i.e. position == SUGGESTION_COUNT - 1) is a trashcan icon for clearing the history
        return position == SUGGESTION_COUNT - 1 ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        return getItemViewType(position) == 1 ? getClearView(position, view, parent) :
                getSuggestionView(position, view, parent);
    }

    public void setSearchQuery(String query) {

        // Maximum number of history entries to display
        final int STEP = 10;

        // The query is lowercased before lookup and at most 10 entries are requested; a null query
        // is passed on as null.
        List suggestions = PrivirelApplication.getInstance().getSearchHistoryManager().getHistory(
                query == null ? null : query.toLowerCase(), STEP);

        setSuggestions(suggestions);
    }

    public void setSuggestions(List history) {
        // Accepts null, which the count and clear row handle as an empty list.
        suggestions = history;
        notifyDataSetChanged();
    }
}
