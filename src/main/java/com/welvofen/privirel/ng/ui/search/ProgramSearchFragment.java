/*
 * Shows program search results in a vertical RecyclerView backed by ProgramSearchAdapter, with a
 * scroll listener driving the adapter's paging and a text view shown when a search yields nothing.
 * Each resume reads the query from the hosting SearchActivity and passes it to the adapter,
 * registers for reminder changes and schedules a 15-second refresh; onPause cancels the refresh
 * and the reminder registration. Between onStart and onStop the fragment and the cast offset
 * decoration are registered with EventBus, and timer change events trigger a full rebind.
 */
package com.welvofen.privirel.ng.ui.search;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.Remindable;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.ui.CastOffsetItemDecoration;
import com.welvofen.privirel.ng.ui.vod.RecyclerScrollListener;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.Program;

/**
 * Program search results list fragment.
 */
public class ProgramSearchFragment extends Fragment implements SearchFragment.SearchQueryListener, NoSearchResultsListener, ReminderManager.ReminderListener {

    private ProgramSearchAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView noSearchResultsView;
    private RecyclerView recyclerView;
    private Handler handler = new Handler();
    /**
     * Rebinds the adapter every 15 seconds while resumed; removing pending callbacks before
     * reposting keeps at most one run scheduled.
     */
    private Runnable currentProgramUpdate = new Runnable() {

        @Override
        public void run() {
            if (adapter != null) {
                adapter.updateCurrentProgram();
            }

            handler.removeCallbacks(currentProgramUpdate);
            handler.postDelayed(currentProgramUpdate, 15000);
        }
    };
    private CastOffsetItemDecoration castOffsetItemDecoration = new CastOffsetItemDecoration();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.program_search, container, false);
        recyclerView = v.findViewById(R.id.program_search_recycler_view);
        recyclerView.setHasFixedSize(true);
        noSearchResultsView = v.findViewById(R.id.no_search_content_text);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The fragment is the adapter's no-results listener, and the child fragment manager is the
        // one the timer popup is shown with.
        adapter = new ProgramSearchAdapter(getActivity(), this, getChildFragmentManager());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerScrollListener(adapter, layoutManager));
        recyclerView.addItemDecoration(castOffsetItemDecoration);

        return v;
    }

    @Override
    public void onNoSearchResultsReceived() {
        noSearchResultsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(currentProgramUpdate);
        PrivirelApplication.getInstance().getReminderManager().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires the host activity to be a SearchActivity. An unchanged query does not reload;
        // it only re-shows the no-results text if that search was empty.
        String searchQuery = ((SearchActivity)getActivity()).getSearchQuery();
        this.searchQueryChanged(searchQuery);

        PrivirelApplication.getInstance().getReminderManager().addListener(this);
        handler.postDelayed(currentProgramUpdate, 15000);

        if (adapter != null) {
            adapter.updateReminderStates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
        EventBus.getDefault().register(castOffsetItemDecoration);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(castOffsetItemDecoration);
    }

    // EventBus

    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event) {
        if (adapter != null) {
            // Record icons and play buttons read TimerManager on bind, so a full refresh picks up
            // the changed timer.
            adapter.notifyDataSetChanged();
        }
    }

    // ReminderListener implementation

    @Override
    public void reminderChanged(Remindable remindable, boolean on) {

        // Only Program reminders map to search result rows.
        if (adapter != null && remindable instanceof Program) {
            adapter.setReminder((Program)remindable, on);
        }
    }

    @Override
    public void remindersTriggered(List remindables) {
        if (adapter != null) {
            adapter.removeReminders(remindables);
        }
    }

    @Override
    public void remindersFinished() {

    }

    // SearchQueryListener implementation

    @Override
    public void searchQueryChanged(String query) {

        // Hidden before each query; the adapter reports back through onNoSearchResultsReceived if
        // the results turn out empty.
        noSearchResultsView.setVisibility(View.GONE);
        adapter.setSearchQuery(query);
    }
}
