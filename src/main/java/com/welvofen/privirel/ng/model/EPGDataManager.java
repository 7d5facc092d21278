/*
 * Keeps per-channel program schedules and attaches recordings to them before telling listeners.
 * getData cuts a time range into 48-hour GMT blocks and serves the blocks already cached. For each
 * missing block it fetches schedules for the group of four neighbouring channels, skipping
 * requests already pending. When every request of a call has finished, programs are merged into
 * the per-channel lists, recordings from EPGRecordingsStore are matched by program id on one
 * worker thread, and listeners are notified on the handler's thread. setActiveChannelTimeRange
 * stores the view that refreshData and addRecording re-request later, and stop disposes calls
 * still in flight.
 */
package com.welvofen.privirel.ng.model;

import android.os.Handler;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.EpgApiImpl;

public class EPGDataManager {

    private static final String TAG = EPGDataManager.class.getSimpleName();

    /**
     * Last channels and range given to setActiveChannelTimeRange; refreshData and addRecording
     * request these again, and getData returns early while either is null.
     */
    private int[] activeChannelIds;
    private TimeRange activeTimeRange;
    /**
     * A single worker thread, so recording matching for successive batches runs one at a time and
     * off the caller's thread.
     */
    final ExecutorService executorService = Executors.newFixedThreadPool(1);
    final Set<EPGDataListener> listeners = new HashSet<>();
    private EpgApiImpl rapi;
    private EPGRecordingsStore recordingStore;
    private List<Channel> allVisibleChannels;

    /**
     * Per-channel caches, searched linearly by channel id; entries are created on first lookup and
     * are only dropped by clearCache.
     */
    private List<ChannelProgramList> programLists;
    /**
     * Schedule requests in flight, used so an equal request is not sent twice; each is removed
     * when its call succeeds or fails.
     */
    private List<PendingEPGDataRequest> pendingRequests;

    private CompositeDisposable disposables;

    public interface EPGDataListener {
        void onChannelDataChanged(int channelId, Program[] programs);
    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * this manager, and listener callbacks run there.
     */
    final Handler handler;

    public EPGDataManager() {
        rapi = PrivirelApplication.getInstance().getEpgImpl();
        recordingStore = new EPGRecordingsStore();

        programLists = new ArrayList<>();
        pendingRequests = new ArrayList<>();
        disposables = new CompositeDisposable();

        // The visible channel list may not be ready yet; the listener replaces it once it is, and
        // until then each channel forms a group of its own.
        allVisibleChannels = PrivirelApplication.getInstance().getChannelManager().getChannels(new ChannelManager.ChannelListListener() {
            @Override
            public void onChannelListAvailable() {
                allVisibleChannels = PrivirelApplication.getInstance().getChannelManager().getChannels(null, 4);
            }

            @Override
            public void onChannelListError() {

            }
        }, 4);

        handler = new Handler();
    }

    /**
     * Returns the ids of the block of four consecutive visible channels that holds channelId, so
     * one request fetches a whole group. Example: with ten channels and the id at index 9,
     * channelGroupIndex is 8 and the array has min(4, 10-8)=2 entries, for indices 8 and 9; an id
     * at index 6 gives indices 4 to 7. An id not in the list, or no list yet, yields just that id.
     */
    private int[] getChannelGroupForChannelId(int channelId) {
        if (allVisibleChannels != null) {
            for (int i=0;i<allVisibleChannels.size();i++) {
                if (allVisibleChannels.get(i).getChannelId() == channelId) {
                    // this is the group this channel belongs to
                    int channelsPerChannelGroup = 4;
                    int channelGroupIndex = (i / channelsPerChannelGroup) * channelsPerChannelGroup;
                    int[] retValue = new int[Math.min(channelsPerChannelGroup, allVisibleChannels.size() - channelGroupIndex)];
                    for (int j=channelGroupIndex,k=0;j<allVisibleChannels.size() && j < (channelGroupIndex + channelsPerChannelGroup);j++,k++) {
                        retValue[k] = allVisibleChannels.get(j).getChannelId();
                    }
                    return retValue;
                }
            }

            return new int[] {channelId};
        }
        else {
            return new int[] {channelId};
        }
    }

    /**
     * Lookup or create: a missing channel gets an empty list that is registered, so later calls
     * and responses share the same object.
     */
    private ChannelProgramList getProgramList(int channelId) {
        for (ChannelProgramList programList : programLists) {
            if (channelId == programList.getChannelId()) {
                return programList;
            }
        }

        ChannelProgramList retValue = new ChannelProgramList(channelId);
        programLists.add(retValue);
        return retValue;
    }

    public void clearCache() {
        programLists.clear();
        pendingRequests.clear();
        clearRecordingsCache();
    }

    public void clearRecordingsCache() {
        recordingStore.clearCache();
        // clear, unlike dispose, cancels schedule calls in flight but leaves the container usable
        // for new ones; clearing pendingRequests lets those blocks be requested again.
        disposables.clear();
        pendingRequests.clear();
    }

    public void refreshData() {
        clearRecordingsCache();
        // Before setActiveChannelTimeRange has run, both values are null and getData returns
        // without doing anything.
        getData(activeChannelIds, activeTimeRange);
    }

    /**
     * The same combined program array is given to every channel's list for the range. Each list's
     * programs for that range then go on to recording lookup and a listener update for that
     * channel.
     */
    private void getRecordingsForPrograms(final int[] channelIds, final Program[] programs, final TimeRange timeRange) {
        for (int i=0;i<channelIds.length;i++) {
            ChannelProgramList programList = getProgramList(channelIds[i]);
            programList.updatePrograms(programs, timeRange);
            getRecordingsForPrograms(programList.getChannelId(), programList.getProgramsForTimeRange(timeRange), timeRange);
        }
    }

    /**
     * Recordings are matched by program id on the worker thread, and a program with no map entry
     * gets null. A null map leaves the programs unchanged. Listeners are then notified through
     * handler with the same array.
     */
    private void getRecordingsForPrograms(final int channelId, final Program[] programs, final TimeRange timeRange) {
        recordingStore.getRecordings(timeRange, new EPGRecordingsStore.EPGRecordingsStoreListener() {
            @Override
            public void onRecordingsReceived(final Map recordingMap) {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (recordingMap != null) {
                            for (RestProgram restProgram : programs) {
                                restProgram.setRecording((Recording) recordingMap.get(restProgram.getProgramId()));
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (EPGDataListener listener : listeners) {
                                    listener.onChannelDataChanged(channelId, programs);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Matching uses PendingEPGDataRequest.equals, so what counts as a duplicate is decided there.
     */
    private boolean pendingRequestExists(PendingEPGDataRequest request) {
        for (PendingEPGDataRequest pendingRequest : pendingRequests) {
            if (pendingRequest.equals(request)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cached blocks are collected for each channel, and each missing block becomes one group
     * request unless an equal one is pending. If every missing block is already pending, any
     * cached programs are delivered now, and the rest come when the earlier call completes. With
     * nothing cached and nothing new to request, no callback happens.
     */
    public void getData(final int[] channelIds, final TimeRange timeRange) {
        if (channelIds == null
                || channelIds.length == 0
                || timeRange == null) {
            return;
        }

        List<TimeRange> timeRanges = splitTimeRangeToBlocks(timeRange);
        final HashSet<Program> programs = new HashSet<>();

        boolean makeRequests = false;
        List<PendingEPGDataRequest> currentRequests = new ArrayList<>();

        for (int channelId : channelIds) {
            ChannelProgramList programList = getProgramList(channelId);
            for (TimeRange timeRangeEntry : timeRanges) {
                Program[] programsForTimeRange = programList.getProgramsForTimeRange(timeRangeEntry);
                if (programsForTimeRange == null) {
                    PendingEPGDataRequest epgDataRequest = new PendingEPGDataRequest(getChannelGroupForChannelId(channelId), timeRangeEntry);
                    if (!pendingRequestExists(epgDataRequest)) {
                        pendingRequests.add(epgDataRequest);
                        currentRequests.add(epgDataRequest);
                        makeRequests = true;
                    }
                }
                else {
                    Collections.addAll(programs, programsForTimeRange);
                }
            }
        }

        // Spans from the first block's start to the last block's end; e.g. a request from 10:00
        // GMT on day 1 to 20:00 on day 3 becomes 00:00 day 1 to 00:00 day 5.
        final TimeRange expandedTimeRange = new TimeRange(timeRanges.get(0).getBegin(), timeRanges.get(timeRanges.size() - 1).getEnd());

        if (makeRequests) {
            for (final PendingEPGDataRequest request : currentRequests) {
                // Group members the caller did not ask for also receive the merged programs later,
                // so their cached blocks are added to the set alongside the fetched ones.
                for (int channelId : request.getChannelIds()) {
                    boolean channelGroupRequiredToBeFetched = false;
                    for (int channelIdEntry : channelIds) {
                        if (channelId == channelIdEntry) {
                            channelGroupRequiredToBeFetched = true;
                            break;
                        }
                    }

                    if (!channelGroupRequiredToBeFetched) {
                        // the channel isn't one of the requested ones - include its already cached programs
                        ChannelProgramList programList = getProgramList(channelId);
                        for (TimeRange timeRangeEntry : timeRanges) {
                            Program[] programsForTimeRange = programList.getProgramsForTimeRange(timeRangeEntry);
                            if (programsForTimeRange != null) {
                                Collections.addAll(programs, programsForTimeRange);
                            }
                        }
                    }
                }
            }

            makeRequests(currentRequests, programs, channelIds, expandedTimeRange);
        }
        else if (!programs.isEmpty()) {
            getRecordingsForPrograms(channelIds, programs.toArray(new Program[programs.size()]), expandedTimeRange);
        }
    }

    /**
     * Sends one schedule call per request and joins them with a shared counter. Success and
     * failure both count. Whichever completion brings the count to requests.size() hands all
     * collected programs, including the cached ones passed in, to getRecordingsForPrograms for the
     * caller's channels and every group member. Example: with three requests where the second
     * fails, the third completion sees 3 and goes on with what the first and third returned.
     */
    private void makeRequests(final List<PendingEPGDataRequest> requests, final HashSet<Program> programs, final int[] channelIds, final TimeRange timeRange) {
        final AtomicInteger activeRequestCount = new AtomicInteger(0);

        // Distinct ids in first-seen order: the caller's channels first, then each group's extra
        // members.
        final List<Integer> requestedChannelIds = new ArrayList<>();
        for (int channelIdEntry : channelIds) {
            if (!requestedChannelIds.contains(channelIdEntry)) {
                requestedChannelIds.add(channelIdEntry);
            }
        }

        for (final PendingEPGDataRequest request : requests) {
            int[] channelRequestIds = request.getChannelIds();

            for (int reqChannelId : channelRequestIds) {
                if (!requestedChannelIds.contains(reqChannelId)) {
                    requestedChannelIds.add(reqChannelId);
                }
            }

            Utility.Log.d(TAG, "setActiveChannelTimeRange: making new request for program data");
            // The last argument names the program fields the schedule call asks for.
            disposables.add(rapi.getScheduleForChannels(channelRequestIds, request.getTimeRange(), false, "id,name,startTimeUTC,endTimeUTC,genres,showtype,shortDescription,images,series").subscribe(new Consumer<List<Program>>() {
                @Override
                public void accept(List<Program> programEntries) throws Throwable {
                    int newRequestCount = activeRequestCount.incrementAndGet();

                    Collections.addAll(programs, programEntries.toArray(new Program[programEntries.size()]));
                    pendingRequests.remove(request);
                    if (newRequestCount == requests.size()) {
                        Program[] programArray = programs.toArray(new Program[programs.size()]);
                        int[] rapiChannelIds = new int[requestedChannelIds.size()];
                        for (int i=0;i<requestedChannelIds.size();i++) {
                            rapiChannelIds[i] = requestedChannelIds.get(i);
                        }
                        getRecordingsForPrograms(rapiChannelIds, programArray, timeRange);
                    }
                }

            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Throwable {
                    int newRequestCount = activeRequestCount.incrementAndGet();
                    // Dropping the failed request lets a later getData ask for the same block
                    // again; its channels still get an update with whatever programs were
                    // collected.
                    pendingRequests.remove(request);
                    if (newRequestCount == requests.size()) {
                        Program[] programArray = programs.toArray(new Program[programs.size()]);
                        int[] rapiChannelIds = new int[requestedChannelIds.size()];
                        for (int i=0;i<requestedChannelIds.size();i++) {
                            rapiChannelIds[i] = requestedChannelIds.get(i);
                        }
                        getRecordingsForPrograms(rapiChannelIds, programArray, timeRange);
                    }
                }
            }));
        }
    }

    /**
     * The new recording goes into the store's map. getData is re-run for the active view only when
     * someone listens, which matches recordings again and notifies listeners.
     */
    public void addRecording(Recording recording) {
        if (recordingStore != null) {
            recordingStore.addRecordingToStore(recording);
            if (!listeners.isEmpty()) {
                getData(activeChannelIds, activeTimeRange);
            }
        }
    }

    /**
     * Cuts the range into consecutive 48-hour blocks, starting at GMT midnight of the begin day,
     * and keeps adding blocks while the last one ends before endDate, so there is always at least
     * one. Example: begin 10:00 day 1 and end 20:00 day 3 give day 1 to day 3 and day 3 to day 5;
     * an end of exactly 00:00 day 3 gives only the first block.
     */
    private List<TimeRange> splitTimeRangeToBlocks(TimeRange timeRange) {
        Date beginDate = timeRange.getBegin();
        Date endDate = timeRange.getEnd();
        java.util.List<TimeRange> timeRanges = new ArrayList<>();

        Calendar timerangeCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // The day fields are read in GMT, and the calendar puts them at GMT midnight.
        timerangeCalendar.setTime(beginDate);
        timerangeCalendar.set(Calendar.HOUR_OF_DAY, 0);
        timerangeCalendar.set(Calendar.MINUTE, 0);
        timerangeCalendar.set(Calendar.SECOND, 0);
        timerangeCalendar.set(Calendar.MILLISECOND, 0);

        Date calbegin;
        Date calend;

        do {
            calbegin = timerangeCalendar.getTime();
            timerangeCalendar.add(Calendar.HOUR, 48);
            calend = timerangeCalendar.getTime();

            timeRanges.add(new TimeRange(calbegin, calend));
        } while (calend.before(endDate));

        return timeRanges;
    }

    /**
     * The stored values are what refreshData and addRecording request again later.
     */
    public void setActiveChannelTimeRange(int[] channelIds, TimeRange timeRange) {
        this.activeChannelIds = channelIds;
        this.activeTimeRange = timeRange;
        getData(channelIds, timeRange);
    }

    public void addListener(EPGDataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EPGDataListener listener) {
        listeners.remove(listener);
    }

    public void stop() {
        // dispose, unlike clear, leaves the container disposed, so any request added to it later
        // is disposed at once.
        disposables.dispose();
    }
}
