/*
 * Hosts the search screen. It reads the query from an ACTION_SEARCH intent, shows it in the
 * toolbar search widget, records it in search history and hands it to a SearchFragment added under
 * the tag "search_fragment". The query travels in the activity's current intent: onNewIntent
 * replaces it only for search intents, onSaveInstanceState stores it with the unsubmitted widget
 * text under "privirel_pending_query", and onCreate and onRestoreInstanceState put it back.
 * onResume then saves the "query" extra to history and passes it to the fragment. Recording
 * removals are forwarded to the fragment's current page when that page listens for them.
 */
package com.welvofen.privirel.ng.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.Utility;

/**
 * A Search activity implementation, that uses {@link SearchFragment} as the actual
 * implementation.
 */
public class SearchActivity extends BaseActivity {
    private static final String TAG = "SearchActivity";

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; used
     * only to defer clearFocus.
     */
    private Handler handler = new Handler();

    /**
     * Looked up by tag only in onResume when the intent is a search, so it stays null until then.
     */
    SearchFragment searchFragment;

    /**
     * Set only in onResume from the "query" extra; SearchFragment reads it through getSearchQuery.
     */
    private String searchQuery;

    /**
     * Returns "" when the intent is not ACTION_SEARCH; otherwise prefers the
     * "privirel_pending_query" extra written by onSaveInstanceState over "query", and returns null
     * if the chosen extra is absent.
     */
    private String getSearchQueryFromIntent() {
        Intent intent = getIntent();
        String queryword = "";
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String keyword = intent.hasExtra("privirel_pending_query") ? "privirel_pending_query" : "query";
            queryword = intent.getStringExtra(keyword);
        }
        return queryword;
    }

    /**
     * "user_query" is checked only for presence. Suggestion clicks in SearchSuggestionAdapter set
     * only "query", so they are reported as suggestion use.
     */
    private boolean wasSuggestionUsed() {
        return !getIntent().hasExtra("user_query");
    }

    /**
     * Method to be used by {@link SearchFragment} so that it can get the current search query
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.Log.d(TAG, "onCreate");

        setContentView(R.layout.main_drawer);

        iconifySearchButtonWhenLeavingView = false;

        FragmentManager fm = getSupportFragmentManager();

        String tag = "search_fragment";


        // Adding only when the tag is absent keeps the fragment the framework restores after
        // recreation from being added a second time.
        if(fm.findFragmentByTag(tag) == null) {
            FragmentTransaction t = fm.beginTransaction();
            t.add(R.id.main, new SearchFragment(), tag);
            t.commit();
        }

        // Keep the search widget expanded instead of iconified
        searchView.setIconifiedByDefault(false);

        // The saved intent is put back before the query is read, so a recreated activity shows the
        // text that was in the widget rather than the first submitted query.
        if (savedInstanceState != null) {
            Intent pendingIntent = savedInstanceState.getParcelable("intent");
            if (pendingIntent != null) {
                setIntent(pendingIntent);
            }
        }

        String searchQuery = getSearchQueryFromIntent();

        setSearchWordsToWidget(searchView, searchQuery);

        AnalyticsHelpers.sendSearchQueryAnalytics(searchQuery, wasSuggestionUsed());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utility.Log.d(TAG, "onNewIntent");
        // Only override if we get a search intent
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setIntent(intent);
        }
        else {
            // Keep the same intent
            setIntent(getIntent());
        }

        AnalyticsHelpers.sendSearchQueryAnalytics(getSearchQueryFromIntent(), wasSuggestionUsed());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the intent stored by onSaveInstanceState, including the "privirel_pending_query"
        // extra, so getSearchQueryFromIntent returns the unsubmitted text.
        Intent pendingIntent = savedInstanceState.getParcelable("intent");
        if (pendingIntent != null) {
            setIntent(pendingIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utility.Log.d(TAG, "onResume");

        Intent intent = getIntent();
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Reads "query" directly, so the fragment and history get the last submitted query
            // while the widget shows getSearchQueryFromIntent, which may be restored unsubmitted
            // text.
            searchQuery = intent.getStringExtra("query");

            PrivirelApplication.getInstance().getSearchHistoryManager().saveQuery(searchQuery);

            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("search_fragment");

            // A search intent without a "query" extra gives null here and skips both the widget
            // and fragment update.
            if(searchFragment != null && searchQuery != null) {
                setSearchWordsToWidget(searchView, getSearchQueryFromIntent());
                searchFragment.searchQueryUpdated(searchQuery);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The extra is written into the activity's live intent, so it is also seen by
        // getSearchQueryFromIntent if the activity is not recreated; a null widget query is stored
        // as "".
        Intent pendingIntent = getIntent();
        CharSequence inputBoxSearchText = searchView.getQuery();
        pendingIntent.putExtra("privirel_pending_query", inputBoxSearchText != null ? inputBoxSearchText.toString() : "");
        outState.putParcelable("intent", pendingIntent);
    }


    @Override
    protected void onStart() {
        super.onStart();

        Utility.Log.d(TAG, "onStart");

        // Load hierarchy folders
        RecordingsManager manager = PrivirelApplication.getInstance().getRecordingsManager();

        // Folders are loaded only when none are cached, so each start does not reload the
        // hierarchy.
        if(!manager.hasCachedFolders()) {
            Utility.Log.d(TAG, "No cached folders, loading folder hierarchy");
            manager.updateFolderHierarchy(null);
        }
    }

    @Override
    public void recordingRemoved(Long id) {
        super.recordingRemoved(id);

        // Until onResume has found the fragment, removals stop at the base class.
        if(searchFragment == null) {
            return;
        }

        Fragment searchFragmentChild = searchFragment.getCurrentFragment();
        if (searchFragmentChild instanceof DetailsPane.RecordingListener) {
            ((DetailsPane.RecordingListener) searchFragmentChild).recordingRemoved(id);
        }
    }

    /**
     * The text is set with submit false, so no new search intent is fired. The clearFocus is
     * posted, so it runs on a later pass of the message loop rather than inside this call.
     */
    void setSearchWordsToWidget(final SearchView widget, final String queryword) {

        if(widget == null) {
            return;
        }

        // Update the text to widget
        widget.setQuery(queryword, false);

        // Remove focus from the widget
        handler.post(new Runnable() {
            @Override
            public void run() {
                widget.clearFocus();
            }
        });
    }
}
