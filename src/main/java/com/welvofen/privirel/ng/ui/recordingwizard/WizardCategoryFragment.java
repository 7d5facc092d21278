/*
 * Shows one category of popular recordings, series or movies depending on the "type" argument, as
 * a grid of program covers where each cover can open details or set a recording. The list is
 * reloaded from ProgramManager on every resume and replaced whenever a matching
 * PopularProgramsChangedEvent arrives while the fragment is started. Timer events only refresh
 * cover states. Added recordings are reported to the parent WizardPagerFragment.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.program.ProgramManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerOperationResult;
import com.welvofen.privirel.ng.model.program.TimersChangedEvent;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.timer.ProgramTimerPopup;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.ng.data.RestProgram;

public class WizardCategoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgramCoverAdapter adapter;
    private View empty;
    private boolean updating;
    private Parcelable layoutState;

    /**
     * The isAdded check protects getResources and the child fragment manager, which need an
     * attached fragment. When small_screen is false the pane is a dialog owned by this fragment.
     * Otherwise the parent must implement CategoryHelper, or the cast throws a ClassCastException.
     */
    private ProgramCoverAdapter.OnDetailsClickedListener detailsClickedListener = new ProgramCoverAdapter.OnDetailsClickedListener() {
        @Override
        public void detailsClicked(RestProgram program) {
            if (isAdded()) {
                boolean showAsDialog = !getResources().getBoolean(R.bool.small_screen);
                DetailsPane fragment = DetailsPane.newInstance(showAsDialog);
                fragment.setProgram(program.getProgramId(), program, true);
                if (showAsDialog) {
                    fragment.showDialog(getChildFragmentManager());
                } else {
                    CategoryHelper helper = (CategoryHelper) getParentFragment();
                    helper.showFragment(fragment);
                }
            }
        }
    };

    /**
     * Basic users get the promotional dialog instead of any timer action. For other users, a
     * program with no timer gets a smart timer added, and a program that already has a recording
     * state opens ProgramTimerPopup instead.
     */
    private ProgramCoverAdapter.OnRecordClickedListener recordClickedListener = new ProgramCoverAdapter.OnRecordClickedListener() {
        @Override
        public void recordClicked(final RestProgram program) {
            if (CredentialManager.getInstance(getContext()).isBasicUser()) {
                DialogUtil.displayPromotionalInformationDialog(getActivity());
            } else {
                TimerManager timerManager = TimerManager.getInstance();
                TimerManager.RecordingState state = timerManager.determineProgramRecordingState(program.getProgramId());
                if (state == TimerManager.RecordingState.NOT_SET) {
                    timerManager.addSmartTimer(program, new TimerManager.OnOperationCompletedListener() {
                        @Override
                        public void onCompleted(TimerOperationResult result) {
                            // Only a successful result that carries an event counts as a new
                            // recording. The null check skips counting if the fragment is detached
                            // when the callback runs, and the cast requires the parent to be a
                            // WizardPagerFragment.
                            if (result.isSuccess() && result.event != null) {
                                if (getParentFragment() != null) {
                                    WizardPagerFragment pagerFragment = (WizardPagerFragment) getParentFragment();
                                    pagerFragment.addedRecording();
                                }
                            }
                        }
                    }, "recording-wizard-view");
                } else {
                    ProgramTimerPopup dialog = ProgramTimerPopup.newInstance(program, "recording-wizard-view");
                    dialog.showDialog(getChildFragmentManager());
                }
            }
        }
    };

    /**
     * Type 0 selects series and 1 selects movies. Any other value makes getProgramType return
     * null.
     */
    public static WizardCategoryFragment newInstance(int type) {
        WizardCategoryFragment fragment = new WizardCategoryFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recording_wizard_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler);
        empty = view.findViewById(android.R.id.empty);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        Resources resources = getResources();
        float programWidth = resources.getDimensionPixelSize(R.dimen.nfp_popular_item_min_width);
        // Fits as many minimum-width covers as the screen allows, from one up to three. For
        // example, 1080 px over a 300 px minimum gives 3.6, truncated to 3. 200 px gives 0, which
        // is raised to 1, and 2400 px gives 8, which is capped at 3.
        int columns = Math.max(1, (int) (metrics.widthPixels / programWidth));
        columns = Math.min(columns, 3);
        adapter = new ProgramCoverAdapter();
        adapter.setOnDetailsClickedListener(detailsClickedListener);
        adapter.setOnRecordClickedListener(recordClickedListener);

        // Only the whole-set onChanged callback re-runs the empty check. Item-range notifications
        // do not trigger it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty();
            }
        });

        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        GridLayoutManager llm = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(llm);

        int padding = resources.getDimensionPixelSize(R.dimen.nfp_popular_item_padding);
        recyclerView.addItemDecoration(new ProgramCoverItemDecoration(padding, columns));
        // The grid, the spacing decoration and the preferred cover sizes all use the same column
        // count, so they stay in agreement.
        adapter.determinePreferredCoverSizes(columns, getResources().getDisplayMetrics().density);
    }

    private RestProgram.Type getProgramType() {
        // A missing argument falls back to 2, which maps to null like any value other than 0 or 1.
        int type = getArguments().getInt("type", 2);

        if (type == 0) {
            return RestProgram.Type.series;
        } else if (type == 1) {
            return RestProgram.Type.movie;
        }

        return null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The saved scroll state is applied in updateData after the programs are set.
        if (savedInstanceState != null) {
            layoutState = savedInstanceState.getParcelable("layout_state");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the fragment is stopped are not received here. onResume, which runs
        // after onStart, reloads the data instead.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    private void updateData() {
        RestProgram.Type type = getProgramType();
        // Setting the flag before the check keeps the list visible, not the empty view, while the
        // adapter is still unfilled.
        updating = true;
        checkAdapterIsEmpty();
        List<? extends RestProgram> programs = ProgramManager.getInstance().getPopularRecordings(type, -1L);
        adapter.setPrograms(programs);
        if (layoutState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        }
    }

    @Subscribe
    public void onPopularProgramsChanged(ProgramManager.PopularProgramsChangedEvent event) {
        // Events are applied only for genre id -1, the same id updateData requests, and only for
        // this page's type. At most 20 programs are shown: a list of 35 becomes 20, and a list of
        // 5 stays at 5.
        if (event.genreId == -1L && event.type == getProgramType()) {
            adapter.setPrograms(event.programs.subList(0, Math.min(event.programs.size(), 20)));
        }
    }


    private void checkAdapterIsEmpty() {
        // The empty view replaces the list only when there are no items and no update is in
        // progress.
        if (adapter.getItemCount() == 0 && !updating) {
            recyclerView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("layout_state", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Subscribe
    public void onTimerChanged(TimerChangedEvent event) {
        // This refreshes only the covers for the changed program. onTimersChanged refreshes every
        // cover, and through the observer that also re-runs the empty check.
        adapter.notifyTimerChanged(event.programId);
    }

    @Subscribe
    public void onTimersChanged(TimersChangedEvent event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * The parent implements this to show a details pane in place when it is not shown as a dialog.
     */
    public interface CategoryHelper {
        void showFragment(Fragment fragment);
    }

}
