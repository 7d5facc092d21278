/*
 * Shows a grid of popular upcoming programs, filtered by a genre spinner, with actions on each
 * cover to open details or to record. onViewCreated builds the grid, adapters and decorations, and
 * onResume reloads the list from ProgramManager for the selected genre. While the fragment is
 * started, it and the cast-offset decoration are registered on the default EventBus, so
 * popular-program, timer and timers-changed events refresh the adapter in place. Recording sends
 * basic users to a promotional dialog, starts a quick smart timer for programs with no timer, and
 * opens a timer popup in every other state.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.analytics.FirebaseAnalyticsHelper;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.program.ProgramManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerOperationResult;
import com.welvofen.privirel.ng.model.program.TimersChangedEvent;
import com.welvofen.privirel.ng.ui.CastOffsetItemDecoration;
import com.welvofen.privirel.ng.ui.recordingwizard.ProgramCoverAdapter;
import com.welvofen.privirel.ng.ui.recordingwizard.ProgramCoverItemDecoration;
import com.welvofen.privirel.ng.ui.timer.ProgramTimerPopup;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.ng.data.Genre;
import privirel.ng.data.RestProgram;

public class UpcomingFragment extends Fragment {

    private RecyclerView recyclerView;
    private Spinner genreSpinner;
    private GenreSpinnerAdapter genreAdapter;
    private ProgramCoverAdapter popularProgramsAdapter;

    /**
     * Created once per fragment instance, so the same object is added to the grid in
     * onViewCreated, registered on the EventBus in onStart and unregistered in onStop.
     */
    private CastOffsetItemDecoration castOffsetItemDecoration;

    public UpcomingFragment() {
        this.castOffsetItemDecoration = new CastOffsetItemDecoration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frontpage_coordinator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        // The metrics are used twice: the pixel width sets the column count, and the density sizes
        // the covers further down.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        final int minWidth = getResources().getDimensionPixelSize(R.dimen.nfp_popular_item_min_width);
        // The column count is the integer quotient of screen width by the minimum item width,
        // clamped to 1..3. For example, 1080 px over 300 px gives 3, a 250 px width gives 0 raised
        // to 1, and 1600 px gives 5 capped at 3.
        final int screenWidth = displayMetrics.widthPixels;
        // Always force max of 3 columns
        final int columnCount = Math.min(Math.max(1, (int) (screenWidth / minWidth)), 3);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));

        popularProgramsAdapter = new ProgramCoverAdapter();
        popularProgramsAdapter.setOnDetailsClickedListener(detailsClickedListener);
        popularProgramsAdapter.setOnRecordClickedListener(recordClickedListener);
        recyclerView.setAdapter(popularProgramsAdapter);

        int minPadding = getResources().getDimensionPixelSize(R.dimen.nfp_popular_item_padding);
        // The decoration gets the same column count as the GridLayoutManager, so its spacing
        // matches the real grid.
        recyclerView.addItemDecoration(new ProgramCoverItemDecoration(minPadding, columnCount));

        genreSpinner = (Spinner) view.findViewById(R.id.genre_spinner);
        Drawable spinnerBackground = genreSpinner.getBackground();
        // SRC_IN keeps the shape of the spinner's background drawable and replaces its pixels with
        // the fixed RGB color.
        spinnerBackground.setColorFilter(Color.rgb(192, 32, 209), PorterDuff.Mode.SRC_IN);

        genreAdapter = new GenreSpinnerAdapter();
        // The spinner starts with a single entry: a Genre with id -1, labeled with the
        // all-categories string.
        genreAdapter.setGenres(Collections.singletonList(new Genre(-1L, getString(R.string.category_all))));
        genreSpinner.setAdapter(genreAdapter);
        genreSpinner.setOnItemSelectedListener(genreSelectedListener);

        // Cover sizes depend on the final column count and the screen density, so this runs after
        // both are known.
        popularProgramsAdapter.determinePreferredCoverSizes(columnCount, displayMetrics.density);

        recyclerView.addItemDecoration(castOffsetItemDecoration);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment and the decoration only between onStart and onStop.
        // Registration is paired with the unregister calls there.
        EventBus.getDefault().register(this);
        EventBus.getDefault().register(castOffsetItemDecoration);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
        // onVisibleInit is called from both onResume and setUserVisibleHint because either one can
        // happen first. Its guard lets the tutorial run only once both conditions hold.
        onVisibleInit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onVisibleInit();
    }

    private void onVisibleInit() {
        // The isAdded check keeps the tutorial from being requested while the fragment has no
        // activity, for example when the visibility hint is set before attachment.
        if (getUserVisibleHint() && isAdded()) {
            TutorialManager.showTutorialDelayed(getActivity(), genreSpinner, TutorialManager.TutorialId.FrontPageGenreSelector, R.string.tutorial_frontpage_genre_selector, "frontpage-view");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(castOffsetItemDecoration);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // recyclerView is null if the view was never created, so the layout state is stored under
        // "layout_state" only when a grid exists.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            outState.putParcelable("layout_state", recyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    private void updateData() {
        // Each resume resets the genre list to the single all entry, then loads programs for
        // whatever id the spinner now reports as selected.
        genreAdapter.setGenres(Collections.singletonList(new Genre(-1L, getString(R.string.category_all))));
        updatePopularPrograms(genreSpinner.getSelectedItemId());
    }

    private void updatePopularPrograms(long selectedGenreId) {
        // This query uses a null type and the selected genre. onPopularProgramsChangedEvent
        // accepts only events with the same null type and genre, so later updates replace the
        // result of this exact query.
        popularProgramsAdapter.setPrograms(ProgramManager.getInstance().getPopularRecordings(null, selectedGenreId));
    }

    private AdapterView.OnItemSelectedListener genreSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selected item id from the genre adapter is used directly as the genre id filter.
            updatePopularPrograms(id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private ProgramCoverAdapter.OnDetailsClickedListener detailsClickedListener = new ProgramCoverAdapter.OnDetailsClickedListener() {
        @Override
        public void detailsClicked(RestProgram program) {
            // A device counts as a tablet whenever the small_screen resource is false.
            boolean isTablet = !getResources().getBoolean(R.bool.small_screen);

            // The program's current timer is attached before the details open, so the details view
            // sees its recording state.
            program.setRecording(TimerManager.getInstance().getTimer(program.getProgramId()));

            RecordingUtil.openDetails(isTablet, getContext(), program.getProgramId(), program, true, getChildFragmentManager());
        }
    };

    private ProgramCoverAdapter.OnRecordClickedListener recordClickedListener = new ProgramCoverAdapter.OnRecordClickedListener() {
        @Override
        public void recordClicked(final RestProgram program) {
            final TimerManager timerManager = TimerManager.getInstance();
            final TimerManager.RecordingState recordingState = timerManager.determineProgramRecordingState(program.getProgramId());

            // Basic users always get the promotional dialog, whatever the recording state. The
            // state looked up above matters only for other users.
            if (CredentialManager.getInstance(getContext()).isBasicUser()) {
                DialogUtil.displayPromotionalInformationDialog(getContext());
            } else if (recordingState == TimerManager.RecordingState.NOT_SET) {
                // Quick recording
                timerManager.addSmartTimer(program, new TimerManager.OnOperationCompletedListener() {
                    @Override
                    public void onCompleted(TimerOperationResult result) {
                        // Analytics are sent only for a successful operation that returns an
                        // event. A WILDCARD_ADDED action is logged as "continuous" and any other
                        // action as "single".
                        if (result.isSuccess()) {
                            TimerChangedEvent event = result.event;
                            if (event != null) {
                                String type = "";
                                if (event.action == TimerChangedEvent.Action.WILDCARD_ADDED) {
                                    type = "continuous";
                                } else {
                                    type = "single";
                                }

                                FirebaseAnalyticsHelper.logProgramRecordEvent(program, type);
                                // Sends category "Home", action "record-quick", the program name
                                // as content dimension and the program id as label.
                                final Analytics.Event analyticsEvent = Analytics.event("Home", "record-quick")
                                        .dimension(CustomDimension.CONTENT_NAME, program.getName())
                                        .label(Long.toString(program.getProgramId()));
                                analyticsEvent.send();
                            }
                        }
                    }
                }, "frontpage-view");
            } else {
                // Any state other than NOT_SET opens the popup to manage the timer that already
                // exists instead of adding one.
                ProgramTimerPopup popup = ProgramTimerPopup.newInstance(program, "frontpage-view");
                popup.showDialog(getChildFragmentManager());
            }
        }
    };

    @Subscribe
    public void onPopularProgramsChangedEvent(ProgramManager.PopularProgramsChangedEvent event) {
        // Events for another type or another genre than the one now selected are ignored, so a
        // late result for an old selection cannot overwrite the grid.
        if (event.type == null && event.genreId == genreSpinner.getSelectedItemId()) {
            popularProgramsAdapter.setPrograms(event.programs);
        }
    }

    @Subscribe
    public void onTimersChangedEvent(TimersChangedEvent event) {
        // A bulk timer change can affect any cover, so every item is rebound.
        popularProgramsAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event) {
        // A single timer change rebinds only the covers of that program id.
        popularProgramsAdapter.notifyTimerChanged(event.programId);
    }

    /**
     * Factory for the fragment. It takes no arguments, so the fragment needs no saved argument
     * bundle.
     */
    public static UpcomingFragment newInstance() {
        return new UpcomingFragment();
    }
}
