package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import privirel.model.Utility;

/** Search manager for storing search queries to disk
 * if multiple instances of this manager are running at the same time, weird behavior can occur
 * When multiple instances, store history when adding values, and load new list for each get
 */
public class SearchHistoryManager {

    public static final String TAG = "SearchHistoryManager";

    // absolute limit for the number of queries stored in shared prefs
    public static int MAX_COUNT_TO_STORE = 10;

    private Context context;

    // ordered list of queries, newest first
    private LinkedList searchHistory;

    public SearchHistoryManager(Context context){
        // initialize manager with context for storing queries
        this.context = context;
        this.searchHistory = loadHistory();
    }

    private LinkedList loadHistory() {
        SharedPreferences prefs = context.getSharedPreferences("SEARCH_HISTORY", Context.MODE_PRIVATE);
        LinkedList stringList = null;
        if (prefs.contains("SEARCH_HISTORY")) {
            String stringListStr = prefs.getString("SEARCH_HISTORY", null);
            if (stringListStr != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    // If parsing fails, the error is logged and the history starts out null.
                    stringList = gson.fromJson(stringListStr, LinkedList.class);
                } catch (Exception e) {
                    Utility.Log.e(TAG, "SearchHistoryManager: error loading history", e);
                }
            }
        }

        return stringList;
    }

    private void saveHistory() {
        SharedPreferences.Editor editor = context.getSharedPreferences("SEARCH_HISTORY", Context.MODE_PRIVATE).edit();

        if (this.searchHistory != null){
            Gson gson = new GsonBuilder().create();
            editor.putString("SEARCH_HISTORY", gson.toJson(this.searchHistory));
        } else {
            // A null history removes the stored preference rather than writing "null".
            editor.clear();
        }

        // commit writes synchronously, so that another instance loading right after sees the
        // change.
        editor.commit();
    }


    public void clearHistory() {
        this.searchHistory = null;
        saveHistory();
    }

    /**
     * Returns up to amount entries, newest first. A null or empty query matches everything.
     * Matching is case-sensitive against lowercased entries, so callers should lowercase the
     * query. An amount of zero or less never hits the early return, so it returns all matches.
     */
    public List getHistory(String query, int amount) {
        List foundResults = new ArrayList();

        if (this.searchHistory == null) {
            return foundResults;
        }

        for (String historyItem : (LinkedList<String>)this.searchHistory) {
            // hits if query is empty (all) or starts with the defined query text
            if (query == null || query.isEmpty() || historyItem.startsWith(query)) {
                foundResults.add(historyItem);
            }
            if(foundResults.size() == amount){
                return foundResults;
            }
        }
        return foundResults;
    }

    public void saveQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        if (this.searchHistory == null) {
            this.searchHistory = new LinkedList();
        }

        // Lowercasing makes queries that differ only by case count as the same entry.
        query = query.toLowerCase();

        // We want the newest search always first, if it exists we need to delete the previous occurrence for index ordering
        this.searchHistory.removeFirstOccurrence(query);

        this.searchHistory.addFirst(query);

        // Removes at most one entry per save. That is enough because each save adds only one.
        if (MAX_COUNT_TO_STORE > 0 && this.searchHistory.size() > MAX_COUNT_TO_STORE) {
            this.searchHistory.removeLast(); // remove the oldest query
        }

        saveHistory();
    }
}
