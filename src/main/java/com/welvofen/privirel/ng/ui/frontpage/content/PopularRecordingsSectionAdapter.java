/*
 * Keeps a horizontal front page carousel filled with the popular programs for all genres from
 * ProgramManager. Data comes from two places: the cache, read in updateData, and
 * PopularProgramsChangedEvent posts on the EventBus. start() registers for those events and stop()
 * unregisters, so the two calls must be paired; stop() runs the superclass stop first. Each
 * carousel item holds the PopularProgram itself as its view tag. A single listener handles both
 * click targets: it attaches the program's current timer and opens its details.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.program.ProgramManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.UiUtility;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import privirel.model.Utility;
import privirel.ng.data.PopularProgram;
import privirel.ng.mediamorph.data.ThemeDefinition;

/**
 * Front page stripe of the programs most recorded by other users, over all genres. Clicking a
 * program opens its details, from where it can be recorded.
 */
public class PopularRecordingsSectionAdapter extends FrontpageSection {

    /**
     * Genre id of the "all genres" list.
     */
    private static final long ALL_GENRES = -1L;

    /**
     * Used for the stripe item width and, in the click listener, for the small_screen resource
     * check.
     */
    private final Context context;
    /**
     * Passed on to RecordingUtil.openDetails when a program is clicked.
     */
    private final FragmentManager fragmentManager;

    public PopularRecordingsSectionAdapter(Context context, String title, String id, ThemeDefinition theme, Bundle savedInstanceState,
                                           FragmentManager fragmentManager) {
        super(title, id, theme, context, savedInstanceState);
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected RecyclerView.Adapter createAdapter(List data) {
        // The item width comes from the shared landscape stripe preference for this context; the
        // given list goes to the carousel as is.
        return new ProgramCarouselAdapter(data, UiUtility.getPreferredLandscapeStripeItemWidth(context));
    }

    public void start() {
        // Must be balanced by stop(); until then EventBus keeps this section and delivers every
        // popular programs event to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void stop() {
        super.stop();
        // Without this, EventBus would keep calling setData on a stopped section and keep a
        // reference to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the cached programs; a refresh, when due, arrives as a PopularProgramsChangedEvent.
     */
    public void updateData() {
        // A null type with ALL_GENRES asks for the same list that the event handler below accepts.
        List<PopularProgram> programs = ProgramManager.getInstance().getPopularRecordings(null, ALL_GENRES);
        // An empty cache replaces the data only when the stripe is empty too, so a cache of 0
        // programs never wipes 12 already on screen.
        if (!programs.isEmpty() || getData().isEmpty()) {
            setData(programs);
        }
    }

    /**
     * MAIN thread mode makes EventBus deliver on the UI thread, so setData can touch the adapter
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopularProgramsChangedEvent(ProgramManager.PopularProgramsChangedEvent event) {
        // Events for a specific type or genre belong to other lists and are ignored; unlike
        // updateData, an empty program list here does replace the shown data.
        if (event.type == null && event.genreId == ALL_GENRES) {
            setData(event.programs);
        }
    }

    /**
     * Shared by both clickable areas of every item; the tag it reads is the PopularProgram that
     * getTag returns.
     */
    private final View.OnClickListener detailsClickListener = view -> {
        PopularProgram program = (PopularProgram) view.getTag();
        if (program != null) {
            // The current timer goes with the program, so the details show its recording state.
            program.setRecording(TimerManager.getInstance().getTimer(program.getProgramId()));
            // Passes true as the first argument on screens where small_screen is false, and uses
            // the fragment manager from the constructor rather than the activity's.
            RecordingUtil.openDetails(!PopularRecordingsSectionAdapter.this.context.getResources().getBoolean(R.bool.small_screen),
                    Utility.getActivity(view.getContext()), program.getProgramId(), program, true, PopularRecordingsSectionAdapter.this.fragmentManager);
        }
    };

    /**
     * Maps PopularProgram items onto the carousel getters; these items show no progress and no
     * SVOD logo.
     */
    private class ProgramCarouselAdapter extends CarouselAdapter {

        ProgramCarouselAdapter(List data, int width) {
            // The same listener is passed for both click roles, so the image and the rest of the
            // item both open details; theme comes from the section.
            super(data, width, 20, detailsClickListener, detailsClickListener, theme);
        }

        @Override
        protected int getChannelId(Object item) {
            return ((PopularProgram) item).getChannelId();
        }

        @Override
        protected String getChannelName(Object item) {
            return ((PopularProgram) item).getChannelName();
        }

        @Override
        protected String getThumbnailUrl(Object item, int width, int height) {
            return ((PopularProgram) item).getThumbnailUrl(width, height);
        }

        @Override
        protected CharSequence getName(Object item) {
            return ((PopularProgram) item).getName();
        }

        @Override
        protected Object getTag(Object item) {
            // The item itself becomes the view tag that detailsClickListener casts back.
            return item;
        }

        @Override
        protected int getProgressMax(Object item) {
            // A max of 0, together with progress 0, leaves nothing to show on the bar.
            return 0;
        }

        @Override
        protected int getProgress(Object item) {
            return 0;
        }

        @Override
        protected int getProgressBarColor(Object item) {
            return R.color.link_color;
        }

        @Override
        protected Drawable getSvodLogoRes(Object item, Context context) {
            return null;
        }
    }
}
