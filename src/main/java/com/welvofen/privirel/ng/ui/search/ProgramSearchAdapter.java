/*
 * Presents program search results as a RecyclerView list, loading pages from the application's
 * program search provider as the DataLoader behind a RecyclerScrollListener. Each program row is
 * preceded by a divider row, and while a page is loading a progress row is appended, so a position
 * maps to a program by halving it. setSearchQuery resets the list and starts the first load;
 * loadMoreData appends pages and merges each program's upcoming-reminder status into a
 * ProgramSearchContent wrapper. Binding reads timers, channel data and the current time to choose
 * record, reminder, play and live-progress indicators, and clicks route to recording, playback or
 * details screens.
 */
package com.welvofen.privirel.ng.ui.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.Remindable;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ng.ui.timer.ProgramTimerPopup;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ng.ui.vod.RecyclerScrollListener;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.model.TimeTools;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;

/**
 * Program search results adapter for RecyclerView.
 */
public class ProgramSearchAdapter extends RecyclerView.Adapter implements RecyclerScrollListener.DataLoader {

    /**
     * View types returned by getItemViewType: dividers sit at even positions, programs at odd
     * ones, and the progress row takes the last position while loading.
     */
    private static final int ITEM_TYPE_PROGRAM = 0;
    private static final int ITEM_TYPE_PROGRESS_BAR_ITEM = 1;
    private static final int ITEM_TYPE_DIVIDER = 2;

    private String searchQuery;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Holds ProgramSearchContent wrappers in result order; its size is the offset sent with the
     * next search request.
     */
    private List programs;
    private NoSearchResultsListener listener;
    /**
     * Set once a page arrives with fewer than 50 results or a request fails; it blocks further
     * loads until a new query resets it.
     */
    private boolean allDataLoaded = false;
    private final long END_OF_LIST_PROGRESS_ITEM_STABLE_ID = Long.MAX_VALUE;
    private final long DIVIDER_ITEM_STABLE_ID = Long.MAX_VALUE - 1; // shouldn't overlap with program ids
    /**
     * True while a request is in flight; it both blocks overlapping loads and adds the progress
     * row to the item count.
     */
    private boolean loading = false;
    /**
     * Bumped for each new query; callbacks compare it with the value captured at request time and
     * drop results that belong to an older query.
     */
    private int searchGeneration = 0;

    /**
     * Passed to the channel manager when a row's channel is looked up; once the channel list
     * arrives, every row is rebound so channel-dependent play and live indicators can update.
     */
    private final ChannelManager.ChannelListListener channelListListener = new ChannelManager.ChannelListListener() {
        @Override
        public void onChannelListAvailable() {
            notifyDataSetChanged();
        }

        @Override
        public void onChannelListError() {
            // we don't need to do anything here
        }
    };

    public ProgramSearchAdapter(Context context, NoSearchResultsListener noSearchResultsListener,
            FragmentManager fragmentManager) {
        this.context = context;
        this.listener = noSearchResultsListener;
        this.fragmentManager = fragmentManager;
        this.programs = new ArrayList();
        // Stable ids let RecyclerView keep program rows across notifyDataSetChanged; program rows
        // use the program id as their id.
        setHasStableIds(true);
    }

    // every program row is preceded by a divider row
    private final int getProgramIndex(int position) {
        // For example, positions 0 and 1 both give index 0 and position 5 gives index 2; only odd
        // positions are bound as programs.
        return position / 2;
    }

    @Override
    public int getItemCount() {
        // Each program, plus the progress row while loading, contributes two positions; three
        // programs while loading give (3 + 1) * 2 = 8 positions.
        return (programs.size() + (loading ? 1 : 0)) * 2;
    }

    @Override
    public long getItemId(int position) {

        int type = getItemViewType(position);

        if (type == ITEM_TYPE_PROGRESS_BAR_ITEM) {
            return END_OF_LIST_PROGRESS_ITEM_STABLE_ID;
        }
        else if (type == ITEM_TYPE_DIVIDER) {
            return DIVIDER_ITEM_STABLE_ID;
        }
        else {
            return ((ProgramSearchContent)programs.get(getProgramIndex(position))).program.getProgramId();
        }
    }

    @Override
    public int getItemViewType(int position) {

        // The progress check must come first: while loading, the last position is odd, so it would
        // otherwise be typed as a program with no backing entry. For example, 3 programs while
        // loading give positions 0 to 7, and position 7 is the progress row.
        if (loading && position == getItemCount() - 1) {
            return ITEM_TYPE_PROGRESS_BAR_ITEM;
        }
        else if (position % 2 == 0) {
            return ITEM_TYPE_DIVIDER;
        }
        else {
            return ITEM_TYPE_PROGRAM;
        }
    }

    /**
     * Load more data of the list.
     */
    @Override
    public void loadMoreData() {
        // Requests a page of 50, the same size that the result callback compares against when
        // deciding all data is loaded.
        loadMoreData(50);
    }

    public void loadMoreData(int count) {

        // Allows only one request at a time, none after the last page has arrived, and none before
        // a query has been set.
        if (!loading && !allDataLoaded && searchQuery != null) {

            loading = true;
            final int generation = searchGeneration;
            // Refreshes right away so the progress row appears while the request runs.
            notifyDataSetChanged();

            // The current list size is the offset, so each page continues where the previous one
            // ended.
            PrivirelApplication.getInstance().getProgramSearchProvider().search(searchQuery, programs.size(), count,
                    resultObject -> {
                        // A result for an older query can arrive after setSearchQuery bumped the
                        // generation; it is ignored so it cannot mix into the new list or clear
                        // the new request's loading flag.
                        if (generation != searchGeneration) {
                            return;
                        }
                        Program[] result = (Program[]) resultObject;

                        // A short page marks the end of the results; the check uses 50 whatever
                        // count was requested. The no-results callback fires only when the very
                        // first page comes back empty.
                        if (result.length < 50) {
                            allDataLoaded = true;

                            if (listener != null && result.length == 0 && programs.size() == 0) {
                                listener.onNoSearchResultsReceived();
                            }
                        }

                        // Check if program has reminder.
                        List remindables = PrivirelApplication.getInstance().getReminderManager().getUpcomingReminders();
                        // Each program is matched against the upcoming reminders that are Programs
                        // with the same id.
                        ProgramSearchContent programSearchContent;

                        for (Program program : result) {
                            programSearchContent = new ProgramSearchContent(program);
                            programs.add(programSearchContent);

                            for (Object remindable : remindables) {
                                if (((Remindable)remindable) instanceof Program) {
                                    if (((Program)((Remindable)remindable)).getProgramId() == program.getProgramId()) {
                                        // set reminder status to current cell
                                        programSearchContent.hasReminder = true;

                                        // remove found reminder from list and break because we already
                                        // found matching reminder
                                        remindables.remove(remindable);
                                        // Removing the matched reminder means later programs skip
                                        // it; breaking right after the removal stops the for-each
                                        // loop before it iterates over the changed list.
                                        break;
                                    }
                                }
                            }
                        }

                        // Clearing loading drops the progress row from the count before the
                        // refresh.
                        loading = false;
                        notifyDataSetChanged();
                    }, (error) -> {
                        if (generation != searchGeneration) {
                            return;
                        }

                        // A failed request ends paging for this query; later loadMoreData calls do
                        // nothing until a new query resets the flag.
                        allDataLoaded = true;
                        loading = false;
                        notifyDataSetChanged();
                    });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int type = getItemViewType(position);

        // Divider and progress rows use static layouts, so there is nothing to bind.
        if (type == ITEM_TYPE_PROGRESS_BAR_ITEM || type == ITEM_TYPE_DIVIDER) {
            return;
        }

        ProgramViewHolder programViewHolder = (ProgramViewHolder) holder;

        ProgramSearchContent programSearchContent = (ProgramSearchContent) programs.get(getProgramIndex(position));
        Program data = programSearchContent.program;

        programViewHolder.program = data;
        // Passing the listener lets a later channel list trigger a rebind; the code below checks
        // the channel for null before using it.
        programViewHolder.channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(data.getChannelId(), channelListListener);
        programViewHolder.title.setText(data.getName());
        programViewHolder.title.setSingleLine(true);

        if (programViewHolder.description != null) {
            programViewHolder.description.setText(data.getDescription());
            programViewHolder.description.setSingleLine(true);
        }

        // Programs starting today show a localized today label instead of the formatted date.
        if (TimeTools.getRelativeDay(data.getStartTime()) == TimeTools.RelativeDay.Today) {
            programViewHolder.date.setText(context.getString(R.string.timer_item_today));
        }
        else {
            programViewHolder.date.setText(programViewHolder.dateFormat.format(data.getStartTime()));
        }

        programViewHolder.time.setText(programViewHolder.timeFormat.format(data.getStartTime()));
        programViewHolder.duration.setText(AppUtility.getFormattedDuration(context, data.getDuration()));
        programViewHolder.setChannelLogoUrl();

        // Set quick record icon
        if (!RecordingUtil.checkProgramRecordable(context,
                programViewHolder.program.getChannelId(), false)) {
            // Programs on channels that cannot be recorded get no record button at all.
            programViewHolder.recordButton.setVisibility(View.GONE);
        }
        else {
            programViewHolder.recordButton.setVisibility(View.VISIBLE);

            // An existing timer picks the icon: a wildcard timer shows the continuous-recording
            // icon, any other the single one; without a timer the off icon is shown and the
            // quick-recording tutorial is scheduled.
            Recording t = TimerManager.getInstance().getTimer(data.getProgramId());
            int resource;

            if (t != null) {
                if (t.isWildcard()) {
                    resource = R.drawable.recording_continuous;
                }
                else {
                    resource = R.drawable.recording_single;
                }
            } else {
                TutorialManager.showTutorialDelayed(
                        PrivirelApplication.getInstance().getCurrentActivity(),
                         programViewHolder.recordButton, TutorialManager.TutorialId.EpgQuickRecording,
                        R.string.tutorial_epg_quick_recording, "search-view");
                resource = R.drawable.recording_single_off;
            }

            programViewHolder.recordButton.setImageResource(resource);
            // The content description is derived from the same resource id, so the accessibility
            // text matches the icon shown.
            programViewHolder.recordButton.setContentDescription(AppUtility.getEPGRecordingIndicatorContentDescription(resource));
        }

        // The reminder flag comes from the wrapper, set during loading or by the reminder update
        // methods, not from a fresh lookup here.
        if (programSearchContent.hasReminder) {
            programViewHolder.reminderIcon.setVisibility(View.VISIBLE);
        }
        else {
            programViewHolder.reminderIcon.setVisibility(View.GONE);
        }

        // Play button & progress bar
        Date currTime = new Date();
        new TimeRange(currTime, currTime);

        // All live-related views start hidden because holders are recycled; they are shown again
        // only when the program is ongoing.
        programViewHolder.liveProgressBar.setVisibility(View.GONE);
        programViewHolder.playButton.setVisibility(View.GONE);
        programViewHolder.liveIndicatorText.setVisibility(View.GONE);

        if (data.isOngoing()) {

            // The timer tells whether a recording of this program is finished or still recording.
            Recording finishedTimer = TimerManager.getInstance().getTimer(data.getProgramId());
            Recording.RecordingState state = null;

            if (finishedTimer != null) {
                state = finishedTimer.getState();
            }

            if ((programViewHolder.channel != null && programViewHolder.channel.hasLiveTv()) ||
                    (state != null && (state.equals(Recording.RecordingState.finished) ||
                            state.equals(Recording.RecordingState.ongoing)))) {
                // don't initialize play button if live tv isn't playable and there is no existing recording
                programViewHolder.playButton.setVisibility(View.VISIBLE);
                // The button is fully opaque (255) when the user has live access or a playable
                // recording, otherwise dimmed to 77 but still clickable, and the click handler
                // then shows a not-playable message.
                programViewHolder.playButton.setAlpha((programViewHolder.channel != null && programViewHolder.channel.hasLiveTvAccess()) ||
                                (state != null && (state.equals(Recording.RecordingState.finished) ||
                                        state.equals(Recording.RecordingState.ongoing)))
                                ? 255 : 77);

                // live indicator is shown only for live tv channels
                if (programViewHolder.channel != null && programViewHolder.channel.hasLiveTv()) {
                    programViewHolder.liveIndicatorText.setVisibility(View.VISIBLE);
                }
            }

            // check that the time is okay
            long programDuration = data.getEndTime().getTime() - data.getStartTime().getTime();
            long currentDuration = new Date().getTime() - data.getStartTime().getTime();

            // The bar is shown only when the program has started and not run past its end. For
            // example, a 20:00 to 21:00 program at 20:15 gives a max of 3,600,000 and progress of
            // 900,000 milliseconds.
            if (programDuration > 0 && currentDuration > 0 && programDuration >= currentDuration) {

                programViewHolder.liveProgressBar.setMax((int) programDuration);
                programViewHolder.liveProgressBar.setProgress((int) currentDuration);
                programViewHolder.liveProgressBar.setVisibility(View.VISIBLE);

                Drawable base = programViewHolder.liveProgressBar.getProgressDrawable();

                if (base instanceof LayerDrawable) {
                    Drawable d = ((LayerDrawable) base).findDrawableByLayerId(android.R.id.progress);

                    if (d != null) {
                        // The progress layer is tinted in the recordings title color while this
                        // program is being recorded, otherwise in the link color; SRC_IN keeps the
                        // layer's shape and replaces its color.
                        if (state == Recording.RecordingState.ongoing) {
                            d.setColorFilter(ContextCompat.getColor(context, R.color.title_text_recordings),
                                    PorterDuff.Mode.SRC_IN);
                        }
                        else {
                            d.setColorFilter(ContextCompat.getColor(context, R.color.link_color),
                                    PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Progress and divider rows use a generic holder; every other view type gets a
        // ProgramViewHolder.
        if (viewType == ITEM_TYPE_PROGRESS_BAR_ITEM) {
            View v = LayoutInflater.from(context).inflate(R.layout.epg_phone_progress_item, parent, false);
            return new GenericViewHolder(v);
        }
        else if (viewType == ITEM_TYPE_DIVIDER) {
            View v = LayoutInflater.from(context).inflate(R.layout.timer_item_divider, parent, false);
            return new GenericViewHolder(v);
        }
        else {
            View v = LayoutInflater.from(context).inflate(R.layout.fp_timer_item, parent, false);
            return new ProgramViewHolder(v);
        }
    }

    /**
     * Holds a program row's views and handles its clicks; program and channel are reassigned on
     * each bind, so clicks act on the last bound program.
     */
    private class ProgramViewHolder extends RecyclerView.ViewHolder implements ChannelManager.ChannelListListener,
            View.OnClickListener {

        Program program;
        Channel channel;
        TextView title;
        TextView description;
        TextView date;
        TextView time;
        TextView duration;
        SimpleDateFormat dateFormat;
        SimpleDateFormat timeFormat;
        ImageView recordButton;
        ImageView channelLogo;
        View reminderIcon;
        ImageView playButton;
        ProgressBar liveProgressBar;
        TextView liveIndicatorText;

        public ProgramViewHolder(View v) {
            super(v);
            this.title = v.findViewById(R.id.timer_title);
            this.description = v.findViewById(R.id.timer_description);
            this.date = v.findViewById(R.id.timer_date);
            this.time = v.findViewById(R.id.timer_time);
            this.duration = v.findViewById(R.id.timer_duration);
            // Date and time formats are built once per holder from string resources and the app
            // locale, then reused on every bind.
            this.dateFormat = new SimpleDateFormat(context.getString(R.string.timer_item_date), PrivirelApplication.getLocale());
            this.timeFormat = new SimpleDateFormat(context.getString(R.string.timer_item_time), PrivirelApplication.getLocale());
            this.recordButton = v.findViewById(R.id.timer_record_button);
            this.channelLogo = v.findViewById(R.id.timer_channel_logo);
            this.reminderIcon = v.findViewById(R.id.timer_reminder);
            this.playButton = v.findViewById(R.id.timer_play_button);
            this.liveProgressBar = v.findViewById(R.id.timer_progress_bar);
            this.liveIndicatorText = v.findViewById(R.id.live_indicator_text);

            // One handler serves the record button, the play button and the whole row, and onClick
            // tells them apart by the clicked view.
            this.recordButton.setOnClickListener(this);
            v.setOnClickListener(this);
            this.playButton.setOnClickListener(this);

            v.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.timer_item_pad_top),
                    0, context.getResources().getDimensionPixelSize(R.dimen.timer_item_pad_bottom));
        }

        @Override
        public void onChannelListAvailable() {
            // The holder is passed as the listener when loading the channel logo; a newly
            // available channel list rebinds all rows.
            notifyDataSetChanged();
        }

        @Override
        public void onChannelListError() {
            // we don't need to do anything here
        }

        @Override
        public void onClick(View v) {

            if (v == recordButton) {
                // Basic users get a promotional dialog instead of recording. Without a timer a
                // quick timer is added directly; with one, the timer popup opens only if the
                // program is still recordable.
                if (CredentialManager.getInstance(context).isBasicUser()) {
                    DialogUtil.displayPromotionalInformationDialog(context);
                }
                else {
                    if (TimerManager.getInstance().getTimer(program.getProgramId()) == null) {
                        RecordingUtil.addQuickTimer(context, program, "search-view");
                    }
                    else {
                        if (RecordingUtil.checkProgramRecordable(context, program)) {
                            ProgramTimerPopup.newInstance(program, "search-view").showDialog(fragmentManager);
                        }
                    }
                }
            }
            else if (v == playButton) {
                // Open recorded program
                Recording t = TimerManager.getInstance().getTimer(program.getProgramId());
                // A finished or ongoing recording takes precedence over live playback, mirroring
                // the checks that made the button visible.
                if (t != null && (t.getState().equals(Recording.RecordingState.finished) ||
                        t.getState().equals(Recording.RecordingState.ongoing))) {
                    PlayerHelper.openRecordingPlayer(t, context, new Container(null, null, null, "search-view"));
                }
                // Open live stream player
                else {
                    // Live playback needs the channel; a null channel is reported as a server
                    // connection error.
                    if (channel != null) {
                        if (channel.hasLiveTvAccess()) {
                            PlayerHelper.openLiveStreamPlayer(channel, context);
                        } else {
                            DialogUtil.displayLiveChannelNotPlayableMessage(channel, context);
                        }
                    } else {
                        ErrorPopup.showErrorPopup(context, R.string.error_popup_task_server_connection_title,
                                R.string.error_popup_server_connection_text);
                    }
                }
            }
            else {
                // Any other click is on the row itself; details open only when the context is a
                // FragmentActivity, and the first argument is true on screens not marked small.
                int position = getAdapterPosition();

                if (program != null && context instanceof FragmentActivity) {
                    RecordingUtil.openDetails(context.getResources().getBoolean(R.bool.small_screen) == false,
                            context,
                            program.getProgramId(), null, true, ((FragmentActivity) context).getSupportFragmentManager());
                }

                // The row is rebound afterwards whether or not details were opened.
                notifyItemChanged(position);
            }
        }

        public void setChannelLogoUrl() {
            // Logos are drawn over a solid channel-logo background color.
            SolidBackgroundTransformation transformation = new SolidBackgroundTransformation(context.getResources().getColor(R.color.channel_logo_background));
            AppUtility.loadChannelLogo(program.getChannelId(), channelLogo, this, context, transformation);
        }
    }

    /**
     * Pairs a search result with its reminder flag, so the flag survives rebinding and recycling
     * of rows.
     */
    private class ProgramSearchContent {

        private boolean hasReminder;
        private Program program;

        public ProgramSearchContent(Program program) {
            this.program = program;
        }
    }

    /**
     * Clears the reminder flag for each triggered Program reminder, stopping at the first row with
     * the same id; non-Program reminders are skipped, and one refresh covers all changes. Null or
     * empty input returns without refreshing.
     */
    public void removeReminders(List remindables) {

        if (remindables == null || remindables.size() == 0 || programs == null) {
            return;
        }

        for (Object remindable : remindables) {

            if ((Remindable)remindable instanceof Program) {

                for (ProgramSearchContent programSearchContent : (List<ProgramSearchContent>) programs) {

                    if (programSearchContent.program.getProgramId() == ((Program)(Remindable)remindable).getProgramId()) {
                        programSearchContent.hasReminder = false;
                        break;
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Updates only the first row matching the program id and refreshes; if no row matches, nothing
     * is refreshed.
     */
    public void setReminder(Program program, boolean hasReminder) {

        if (programs == null) {
            return;
        }

        for (ProgramSearchContent programSearchContent : (List<ProgramSearchContent>) programs) {

            if (programSearchContent.program.getProgramId() == program.getProgramId()) {
                programSearchContent.hasReminder = hasReminder;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * A non-null query that differs from the current one resets paging and starts the first load;
     * repeating the current query keeps the list as it is.
     */
    public void setSearchQuery(String query) {

        if (query != null && (searchQuery == null || !searchQuery.equals(query))) {
            searchQuery = query;
            programs.clear();
            allDataLoaded = false;
            // Bumping the generation makes the callbacks of any request for the old query return
            // early.
            searchGeneration++;
            // Cleared so loadMoreData is not blocked by the old query's pending request.
            loading = false;
            loadMoreData();
        }
        else if (programs.size() == 0 && allDataLoaded && listener != null) {
            listener.onNoSearchResultsReceived();
        }
    }

    /**
     * A full refresh rebinds every row against the current time, moving live progress bars and
     * updating play buttons.
     */
    public void updateCurrentProgram() {
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds every reminder flag from the upcoming reminders: each row is cleared first, then
     * set if a Program reminder has its id; a matched reminder is removed so it marks at most one
     * row.
     */
    public void updateReminderStates() {

        List reminders = PrivirelApplication.getInstance().getReminderManager().getUpcomingReminders();

        if (programs != null && reminders != null) {

            for (ProgramSearchContent programSearchContent : (List<ProgramSearchContent>) programs) {

                programSearchContent.hasReminder = false;

                for (Object reminder : reminders) {
                    if (((Remindable)reminder) instanceof Program) {
                        if (programSearchContent.program.getProgramId() == ((Program)(Remindable)reminder).getProgramId()) {
                            programSearchContent.hasReminder = true;

                            // remove this reminder from list and break because we already found matching one
                            reminders.remove(reminder);
                            break;
                        }
                    }
                }
            }

            this.notifyDataSetChanged();
        }
    }
}
