/*
 * Shows one channel's programs in a vertical list on a phone. It requests program data for a time
 * window around a center time and widens that window when the user scrolls near either end of the
 * list. The center time is stored in the parent EpgPhoneFragment, which every channel page reads
 * and writes, so switching channels keeps the same time. setTimeRange only asks the EPG data
 * manager for a range; the rows arrive later through onChannelDataChanged, which fills the adapter
 * and scrolls to the center time unless a one-shot flag says not to. Listeners for data, reminders
 * and highlights are added in onStart and removed in onStop.
 */
package com.welvofen.privirel.ng.ui.epg.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.EPGDataManager;
import com.welvofen.privirel.ng.model.Remindable;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.ui.epg.EpgFragment;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightManager;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightOption;
import com.welvofen.privirel.ng.ui.epg.common.EpgUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import privirel.model.TimeTools;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.TimeRange;

/**
 * Phone variant of the channel-based EPG item list
 */
public class EpgPhoneChannelListFragment extends Fragment implements
        EPGDataManager.EPGDataListener,
        DateSelectorDialog.DateSelectorDialogListener,
        ReminderManager.ReminderListener,
        EpgHighlightManager.HighlightsListener {

    private Channel channel;
    private EpgPhoneChannelListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView dateTextView;
    private DateFormatter dateFormatter;
    /**
     * The day without its time that the date text last showed, so the text and color are only
     * rewritten when the day changes.
     */
    private Date currentDateSetToDateView;
    /**
     * The window requested from the data manager. It is grown in place by scrollToTime and by the
     * scroll listener.
     */
    private TimeRange activeTimeRange;

    /**
     * True from a range request until onChannelDataChanged delivers data. While it is true the
     * scroll listener asks for no further expansion.
     */
    private boolean expandedTimeRange = false;
    /**
     * One-shot flag: when set, the next data update keeps the list where it is instead of
     * scrolling to the center time. Forward loading and timer change events set it.
     */
    private boolean noScrollAfterNextUpdate = false;

    /**
     * Follows setUserVisibleHint and starts true. While false, data requests and data updates are
     * skipped.
     */
    private boolean visible = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ChannelPagerAdapter.getItem puts the channel under this key. getArguments must not be
        // null here.
        channel = getArguments().getParcelable("channel");
        dateFormatter = new DateFormatter(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.epg_phone_channel_list, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.epg_phone_recycler_view);

        list.setHasFixedSize(true);
        SimpleItemAnimator animator = (SimpleItemAnimator) list.getItemAnimator();
        // With change animations off, rows that are rebound after notifyDataSetChanged redraw in
        // place instead of cross-fading.
        animator.setSupportsChangeAnimations(false);

        // Setup the date view that toggles showing the date select dialog
        View dateView = view.findViewById(R.id.date_view);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment implements the dialog's listener interface, and onDateSelected
                // scrolls to the date that was picked.
                DateSelectorDialog dialog = new DateSelectorDialog();
                dialog.show(getChildFragmentManager(), null);
            }
        });
        dateTextView = (TextView) dateView.findViewById(R.id.date_text);

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        list.setLayoutManager(layoutManager);
        adapter = new EpgPhoneChannelListAdapter(getContext(), channel);
        list.setAdapter(adapter);

        // Runs after the adapter is set, because scrollToTime and setReminders both use it.
        init();
        list.addOnScrollListener(new ScrollListener());

        return view;
    }

    /**
     * Called from onCreateView, onStart and setUserVisibleHint, so it can run several times for
     * one page. A shared time of 0 or less means no time has been set yet, and no scroll is done.
     */
    private void init()
    {
        if(visible && isAdded())
        {
            initActiveTimeRange();
            long lastCenterTime = ((EpgPhoneFragment)getParentFragment()).getCurrentlyScrolledTime();
            if(lastCenterTime > 0)
                scrollToTime(new Date(lastCenterTime), true);
        }
        // Reminders are set even while the page is hidden, so the rows are correct when the page
        // is next shown.
        if(channel != null) {
            // Always set reminders even if not visible
            adapter.setReminders(PrivirelApplication.getInstance().getReminderManager().getRemindersForChannel(channel.getChannelId()));
        }
    }

    /**
     * The center is the parent's shared time, or now if none is set. A new window is only built
     * when none exists or the current one does not contain the center. The new window starts as a
     * zero-length range at the center and is expanded both ways by 12 * 3 units of TimeRange. The
     * range is requested again even if it is unchanged. The adapter check covers calls that come
     * before onCreateView.
     */
    private void initActiveTimeRange()
    {
        Date centerTime = null;
        long lastCenterTime = ((EpgPhoneFragment)getParentFragment()).getCurrentlyScrolledTime();
        if(lastCenterTime > 0)
            centerTime = new Date(lastCenterTime);
        else
            centerTime = new Date();
        if(visible && adapter != null && channel != null) {
            if (activeTimeRange == null || !activeTimeRange.overlaps(centerTime, centerTime)) {
                activeTimeRange = new TimeRange(centerTime, centerTime);
                activeTimeRange.expandRangeBackwardsAndForwards(12 * 3);
                expandedTimeRange = true;
            }

            setTimeRange(activeTimeRange);
        }
    }

    /**
     * Stores the time in the parent, then scrolls to the nearest program. If mustOverlap is set
     * and the time is outside the window, or no items are loaded yet, it grows the window toward
     * the time and requests data instead; the onChannelDataChanged that follows then scrolls with
     * mustOverlap false.
     */
    private void scrollToTime(Date backendDate, boolean mustOverlap)
    {
        if(adapter != null && activeTimeRange != null) {

            EpgPhoneFragment parent = ((EpgPhoneFragment) getParentFragment());
            parent.setCurrentlyScrolledTime(backendDate.getTime());

            List<EpgPhoneChannelListAdapter.ChannelListContent> items = adapter.getItems();

            if ((!mustOverlap || activeTimeRange.overlaps(backendDate, backendDate)) && items != null) {
                Date selectedTime = backendDate;
                int newItemPosition = 0;
                int itemPosition = 0;
                RestProgram itemProgram = null;

                long smallestDelta = Long.MAX_VALUE;

                // Find the program with start time closest to supplied time
                for (EpgPhoneChannelListAdapter.ChannelListContent item : items)
                {
                    RestProgram program = item.program;
                    if (program != null) {
                        long timeDelta = Math.abs(selectedTime.getTime() - program.getStartTime().getTime());
                        // With <= an equal delta moves the choice to the later row. Example:
                        // target 20:10, starts 19:00, 20:00, 20:30 give deltas 70, 10, 20 minutes,
                        // so row 20:00 is kept and the loop stops at 20:30.
                        if (timeDelta <= smallestDelta) {
                            smallestDelta = timeDelta;
                            itemProgram = program;
                            newItemPosition = itemPosition;
                        } else {
                            if (itemProgram != null) {
                                // The day test compares the closest program's start with the
                                // target. If the loop never reaches this branch, because the last
                                // program is the closest, neither adjustment below is made.
                                if (TimeTools.getRelativeDay(itemProgram.getStartTime(), backendDate).equals(TimeTools.RelativeDay.Today))
                                {
                                    // Try to find a program that is currently ongoing
                                    Date now = new Date();
                                    TimeRange nowTimeRange = new TimeRange(now, now);
                                    // If the closest program is on the air now, it stays the
                                    // choice. Otherwise the row before it is tried.
                                    if (!new TimeRange(itemProgram.getStartTime(), itemProgram.getEndTime()).covers(nowTimeRange)) {

                                        // The row before may have no program. In that case the
                                        // choice does not change.
                                        if (newItemPosition > 0) {
                                            EpgPhoneChannelListAdapter.ChannelListContent content
                                                    = items.get(newItemPosition - 1);
                                            RestProgram previousItemProgram = content.program;
                                            if (previousItemProgram != null) {
                                                if (new TimeRange(previousItemProgram.getStartTime(),
                                                        content.program.getEndTime()).covers(nowTimeRange)) {
                                                    itemProgram = content.program;
                                                    newItemPosition = newItemPosition - 1;
                                                }
                                            }
                                        }

                                    }

                                } else {
                                    // On other days use the first program past the closest one
                                    itemProgram = program;
                                    newItemPosition = itemPosition;
                                }
                            }
                            // Stopping at the first growing delta only finds the true minimum if
                            // the rows are ordered by start time.
                            break;
                        }

                    }
                    // Rows without a program are counted too, so the index matches adapter
                    // positions.
                    itemPosition++;
                }

                // If no row has a program, the list scrolls to position 0.
                layoutManager.scrollToPositionWithOffset(newItemPosition, 0);

                // The date text follows the program chosen, not the requested time. A null leaves
                // the text as it is.
                Date actualTime = itemProgram != null ? itemProgram.getStartTime() : null;
                updateDateView(actualTime);

            } else {
                // A time after the window moves the end and extends forwards. Any other time moves
                // the begin to the target and extends backwards.
                if (backendDate.after(activeTimeRange.getEnd())) {
                    activeTimeRange.setEnd(backendDate);
                    activeTimeRange.expandRangeForwards(12 * 3);
                } else {
                    activeTimeRange.setBegin(backendDate);
                    activeTimeRange.expandRangeBackwards(12 * 3);
                }
                expandedTimeRange = true;
                setTimeRange(activeTimeRange);
            }
        }
    }

    private void setTimeRange(TimeRange timeRange)
    {
        // Only this page's channel is requested, so channel must not be null here.
        PrivirelApplication.getInstance().getEPGDataManager().setActiveChannelTimeRange(new int[]{ channel.getChannelId() }, timeRange);
    }

    private void updateDateView(Date backendDateTime)
    {
        // Example: 23:50 and 00:10 on the same day both become that day, so the text is set only
        // once. Today's date is drawn in the link color.
        if (backendDateTime != null) {

            Date backendDate = DateFormatter.dateTimeToBareDate(backendDateTime);
            // Don't change string if it hasn't changed
            if (currentDateSetToDateView == null || !currentDateSetToDateView.equals(backendDate)) {
                int dateTextColorId = R.color.primary_text;
                TimeTools.RelativeDay relativeDay = TimeTools.getRelativeDay(backendDate);
                if (TimeTools.RelativeDay.Today.equals(relativeDay)) {
                    dateTextColorId = R.color.link_color;
                }

                dateTextView.setTextColor(ContextCompat.getColor(requireContext(), dateTextColorId));
                dateTextView.setText(dateFormatter.getDayNameWithDateAndTodayTomorrowSpecialHandling(backendDate));
                currentDateSetToDateView = backendDate;
            }
        }
    }

    @Override
    public void onChannelDataChanged(int channelId, Program[] programs)
    {
        // Updates for other channels, or while the page is hidden or detached, are ignored.
        if(adapter != null && channel != null && channel.getChannelId() == channelId && isAdded() && visible) {
            List<RestProgram> reminders = PrivirelApplication.getInstance().getReminderManager().getRemindersForChannel(channelId);
            adapter.setPrograms(programs, reminders);
            // Clearing the flag lets the scroll listener request the next expansion.
            expandedTimeRange = false;
            long lastCenterTime = ((EpgPhoneFragment)getParentFragment()).getCurrentlyScrolledTime();
            Date centerTime = null;
            if(lastCenterTime > 0)
                centerTime = new Date(lastCenterTime);
            else
                centerTime = new Date();
            updateDateView(centerTime);
            if(!noScrollAfterNextUpdate) {
                scrollToTime(centerTime, false);
            }
            // The flag only suppresses one update.
            noScrollAfterNextUpdate = false;
        }
    }

    /**
     * Watches the list to request more data near its ends, and keeps the date text and the shared
     * time matched to the top visible row.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

            if (!expandedTimeRange) {
                int itemCount = layoutManager.getItemCount();

                int lastCompletelyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

                // Example: with 100 rows, a last fully visible row of 85 or more loads forwards.
                // Forwards is checked first, so a short list that is near both ends only loads
                // forwards.
                if (lastCompletelyVisiblePosition >= itemCount - 15) {
                    expandedTimeRange = true;
                    // Backward loading leaves this flag unset. After rows are inserted above,
                    // onChannelDataChanged scrolls back to the shared time.
                    noScrollAfterNextUpdate = true;
                    activeTimeRange.expandRangeForwards(12 * 3);
                    adapter.setLoading(EpgPhoneChannelListAdapter.LoadingDirection.Forwards);
                    setTimeRange(activeTimeRange);
                } else if (firstVisiblePosition <= 15) {
                    expandedTimeRange = true;
                    activeTimeRange.expandRangeBackwards(12 * 3);
                    adapter.setLoading(EpgPhoneChannelListAdapter.LoadingDirection.Backwards);
                    setTimeRange(activeTimeRange);
                }
            }

            // The top row's time becomes the shared time, which the other channel pages use when
            // they are shown.
            EpgPhoneChannelListAdapter.ChannelListContent content = adapter.getItem(firstVisiblePosition);
            if (content != null) {
                EpgPhoneFragment parent = ((EpgPhoneFragment) getParentFragment());
                Date time = content.getTime();
                if (time != null) {
                    updateDateView(time);
                    parent.setCurrentlyScrolledTime(time.getTime());
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is matched by removal in onStop, so callbacks only arrive while the
        // page is started.
        PrivirelApplication.getInstance().getReminderManager().addListener(this);
        PrivirelApplication.getInstance().getEpgHighlightManager().addListener(this);
        PrivirelApplication.getInstance().getEPGDataManager().addListener(this);
        init();
        EpgFragment epgRoot = EpgUtility.getRoot(this);
        // The root EPG fragment handles program, play and record clicks.
        adapter.setOnProgramClickedListener(epgRoot);
        adapter.setOnPlayClickedListener(epgRoot);
        adapter.setOnRecordClickedListener(epgRoot);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrivirelApplication.getInstance().getEPGDataManager().removeListener(this);
        PrivirelApplication.getInstance().getReminderManager().removeListener(this);
        PrivirelApplication.getInstance().getEpgHighlightManager().removeListener(this);
        adapter.cleanup();
    }

    /**
     * Becoming visible re-runs init, so the page requests its range and catches up to the shared
     * time set by other pages. This may be called before the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        this.visible = visible;
        init();
    }

    @Override
    public void onDateSelected(Date backendDate) {
        // mustOverlap is true, so a date outside the loaded window triggers loading instead of a
        // scroll within the current rows.
        scrollToTime(backendDate, true);
    }

    @Override
    public void remindersTriggered(List<Remindable> reminderList) {
        if(adapter != null) {
            // Reminders that have fired are removed from the rows.
            adapter.removeReminders(reminderList);
        }
    }

    @Override
    public void remindersFinished() {}

    @Override
    public void reminderChanged(Remindable remindable, boolean reminded) {
        // Only reminders that are Programs change a row's state.
        if(adapter != null && remindable instanceof Program) {
            adapter.updateProgramReminderState((Program) remindable, reminded);
        }
    }

    @Override
    public void onHighlightChanged(EpgHighlightOption selectedOption) {
        if(adapter != null) {
            // A highlight change can affect any row, so every row is rebound.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After a timer change, the next data update leaves the list position as it is.
     */
    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event)
    {
        noScrollAfterNextUpdate = true;
    }
}
