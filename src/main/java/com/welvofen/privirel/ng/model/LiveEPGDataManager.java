/*
 * Keeps a process-wide live programme guide. It reads the channel list from the application's
 * channel manager and requests the schedule for those channels over a window from the top of the
 * current hour to just before the hour three hours later. It then groups the returned programmes
 * into one ChannelProgramList per channel. init replaces the singleton, and getInstance returns
 * null until it has run. A refresh goes through refreshChannels and then updateEGPData, which
 * books the next refresh on a Handler and calls updateData; the zipped REST reply reaches
 * onResponse, which rebuilds the lists and notifies every registered listener.
 */
package com.welvofen.privirel.ng.model;

import android.os.Handler;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.TimeRange;
import privirel.ng.restapi.EpgApiImpl;

public class LiveEPGDataManager implements ChannelManager.ChannelListListener {

    public interface LiveEPGDataListener {
        /**
         * Receives the channels, the requested window and the per-channel lists; the lists are the
         * manager's own list object, which the next response clears and refills in place.
         */
        void onDataChanged(List<Channel> channelList, TimeRange timeRange, List<ChannelProgramList> epgData);
    }

    public static final String TAG = LiveEPGDataManager.class.getSimpleName();

    /**
     * Stays null until init runs, because getInstance never creates an instance itself.
     */
    private static LiveEPGDataManager mInstance;

    private EpgApiImpl mRapi;
    private TimeRange mTimeRange;
    /**
     * Ids of the channels in channel-list order, rebuilt on each refresh; when this is null or
     * empty, updateData returns without requesting anything.
     */
    private int[] mChannelIds;
    private Program[] mPrograms;
    private List<Channel> mChannels;
    /**
     * Only its contents are replaced: updateProgramLists clears and refills it, and getProgramList
     * can append empty entries for channels it does not hold.
     */
    private List<ChannelProgramList> mProgramLists;

    /**
     * Delay in milliseconds of the current error retry, where zero means no retry is under way;
     * each retry adds 1000 and a successful scheduling resets it to zero.
     */
    private int currentErrorUpdateInterval = 0;

    private final Set<LiveEPGDataListener> mListeners = new HashSet<>();

    private LiveEPGDataManager(EpgApiImpl rapi) {
        mRapi = rapi;
        mProgramLists = new ArrayList<>();
    }

    public static LiveEPGDataManager getInstance() {
        return mInstance;
    }

    /**
     * Example: at 14:25:10 the range runs from 14:00:00 to 17:59:59, and adding HOUR lets the
     * calendar roll into the next day near midnight.
     */
    private TimeRange getTimeRange() {
        //Programs from the start of the current hour to the end of the hour three hours ahead
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date begin = calendar.getTime();

        calendar.add(Calendar.HOUR, 3);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date end = calendar.getTime();
        return new TimeRange(begin,end);
    }


    public static void init(EpgApiImpl rapi) {
        if(mInstance != null) {
            // Cancels the old instance's pending refresh so it cannot fire after the replacement;
            // the old listeners and data are dropped along with that instance.
            mInstance.mUpdateHandler.removeCallbacks(mInstance.mDataUpdateRunnable);
        }
        mInstance = new LiveEPGDataManager(rapi);
    }

    private void notifyListeners() {
        for (LiveEPGDataListener listener : mListeners) {
            listener.onDataChanged(mChannels, mTimeRange, mProgramLists);
        }
    }

    private void onErrorResponse(Throwable error) {
        Utility.Log.e(TAG, "", error);
    }


    /**
     * The programmes are stored in every case, but the lists are rebuilt and announced only while
     * a time range is set, so a reply arriving after clear() is kept without notifying anyone.
     */
    private void onResponse(Program[] pPrograms) {

        mPrograms = pPrograms;
        if (mPrograms != null && mTimeRange != null) {
            updateProgramLists(pPrograms, mTimeRange);
            notifyListeners();
        }

    }

    private void refreshChannels(boolean pError) {
        // Passes itself as the channel listener. A null result gives an empty list, which leaves
        // updateData with no ids, so only the scheduling step has any effect.
        mChannels = PrivirelApplication.getInstance().getChannelManager().getChannels(this, 7);
        if(mChannels == null)
            mChannels = new ArrayList<>();
        else
            pError = false;
        updateEGPData(mChannels, pError);
    }

    private Handler mUpdateHandler = new Handler();
    /**
     * Runs only while at least one listener is registered, and passes true so that a failed
     * channel read can count toward the error retries.
     */
    private Runnable mDataUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if(mListeners.size() > 0)
                refreshChannels(true);
        }
    };

    private void scheduleUpdate(boolean pError) {
        int cMillis;

        // Cancels any pending refresh first, so at most one refresh is ever queued.
        mUpdateHandler.removeCallbacks(mDataUpdateRunnable);

        if(pError) {
            // Retry delays run 1000, 2000 and 3000 ms. Once the delay has reached 3000, a further
            // error logs and schedules nothing, so refreshes stop until a caller starts one.
            if(currentErrorUpdateInterval >= (1000 * 3)) {
                Utility.Log.e(TAG, "Already tried scheduleUpdate %d times and failed. Stopping", 3);
                return;
            }
            currentErrorUpdateInterval += 1000;
            cMillis = currentErrorUpdateInterval;
        }
        else {
            currentErrorUpdateInterval = 0;
            // After a success the next refresh comes in three hours, which is 10,800,000 ms.
            cMillis = (1000 * 60 * 60 * 3);
        }
        mUpdateHandler.postDelayed(mDataUpdateRunnable, cMillis);
    }


    // Start data fetching operation
    private void updateEGPData(List<Channel> pChannelList, boolean pError) {

        if (pChannelList == null) {
            return;
        }

        mChannelIds = new int[pChannelList.size()];
        for (int i = 0; i < mChannelIds.length; i++) {
            mChannelIds[i] = pChannelList.get(i).getChannelId();
        }

        TimeRange timeRange = getTimeRange();

        // An error counts only while a retry is already under way, meaning the interval is above
        // zero as onChannelListError leaves it. Otherwise the regular three-hour refresh is booked
        // and the retry counter resets.
        scheduleUpdate(pError && currentErrorUpdateInterval > 0);

        updateData(timeRange);
    }

    private void updateProgramLists(Program[] pPrograms, TimeRange pTimeRange) {
        mProgramLists.clear();

        // Organise into buckets based on channel ID
        Map<Integer, List<Program>> map = new HashMap<>();
        // Each bucket keeps the reply's order for its channel, but the order of channels in
        // mProgramLists follows HashMap iteration rather than the channel list.
        for (Program programData : pPrograms) {
            List<Program> list = map.get(programData.getChannelId());
            if (list == null) {
                list = new ArrayList<>();
                map.put(programData.getChannelId(), list);
            }
            list.add(programData);
        }

        for (Integer channelId : map.keySet()) {
            ChannelProgramList programList = new ChannelProgramList(channelId);
            mProgramLists.add(programList);

            List<Program> list = map.get(channelId);
            programList.updatePrograms(list.toArray(new Program[list.size()]), pTimeRange);
        }
    }

    /**
     * Leaves the program lists and last programmes in place; because mChannels becomes null, the
     * next refreshIfNeeded always refreshes.
     */
    public void clear() {
        mChannelIds = null;
        mChannels = null;
        mTimeRange = null;
    }

    public Channel getChannel(long channelId) {
        if (mChannels == null) return null;
        for (Channel channelData : mChannels) {
            if (channelData.getChannelId() == channelId) {
                return channelData;
            }
        }
        return null;
    }

    /**
     * Call this to get the most recent data
     */
    public void getData(LiveEPGDataListener listener) {
        if (listener == null) {
            return;
        }

        // Hands over the current state at once, which may be nulls before the first refresh, and
        // does not register the listener.
        listener.onDataChanged(mChannels, mTimeRange, mProgramLists);
    }

    /**
     * Returns a new list of the channels that have live TV access, or null when no channel list is
     * held.
     */
    public List<Channel> getPlayableChannels() {
        if (mChannels != null) {
            List<Channel> playables = new ArrayList<>();
            for (Channel channelData : mChannels) {
                if (channelData.hasLiveTvAccess()) {
                    playables.add(channelData);
                }
            }
            return playables;
        } else {
            return null;
        }
    }

    public Program getProgramAt(int pChannelId, Date pDate) {
        // getProgramList never returns null, so an unknown channel yields an empty entry that
        // stays in mProgramLists. A programme matches when start <= date < end: one ending exactly
        // at pDate is skipped, and one starting at pDate is taken.
        Program[] programs = getProgramList(pChannelId).getProgramsForTimeRange(new TimeRange(pDate, pDate));
        if(programs != null && programs.length > 0) {
            for (Program program : programs) {
                if(program.getStartTime().compareTo(pDate) <= 0 && program.getEndTime().compareTo(pDate) > 0)
                    return program;
            }
        }
        return null;
    }

    public ChannelProgramList getProgramList(int pChannelId) {
        for (ChannelProgramList programList : mProgramLists) {
            if (pChannelId == programList.getChannelId()) {
                return programList;
            }
        }

        // Lists created here are cached, but the next onResponse clears mProgramLists and drops
        // them.
        ChannelProgramList programList = new ChannelProgramList(pChannelId);
        mProgramLists.add(programList);
        return programList;
    }

    @Override
    public void onChannelListAvailable() {
        refreshChannels();
    }

    @Override
    public void onChannelListError() {
        scheduleUpdate(true);
    }

    public void refreshChannels() {
        refreshChannels(false);
    }

    public void refreshIfNeeded() {
        Date now = new Date();
        // Skips the refresh only when channels are held and now lies strictly inside the window.
        // For a window of 14:00:00–17:59:59, a call at 16:30 skips and a call at 18:05 refreshes.
        if(mChannels != null && mTimeRange != null && mTimeRange.getBegin().getTime() < now.getTime() && mTimeRange.getEnd().getTime() > now.getTime())
            return;

        refreshChannels();
    }

    public void registerListener(LiveEPGDataListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(LiveEPGDataListener listener) {
        mListeners.remove(listener);
    }

    public void updateData(TimeRange timeRange) {
        if (mChannelIds == null || mChannelIds.length == 0) {
            return;
        }

        if (timeRange == null) return;
        // Set before the requests go out, so listeners and refreshIfNeeded see the new window
        // while the reply is pending, and also if it fails.
        mTimeRange = timeRange;

        // Sends two schedule requests for the same channels and window, one fetching ids and
        // images and one fetching the detailed fields. zip waits for both and fails if either one
        // fails.
        Single<List<Program>> onEPGData = mRapi.getScheduleForChannels(mChannelIds, timeRange, false, "id,images");
        Single<List<Program>> onEPGDetails = mRapi.getScheduleForChannels(mChannelIds, timeRange, true, "id,name,startTimeUTC,endTimeUTC,shortDescription");
        Single.zip(onEPGData,onEPGDetails, (List<Program> images, List<Program> details) -> {
                    // Copy the images onto the matching detailed programs
                    Map<?, Program> detailsMap = Observable.fromIterable(details).toMap(RestProgram::getProgramId).blockingGet();
                    for (Program restImagesProgram : images) {
                        Program restProgram = detailsMap.get(restImagesProgram.getProgramId());
                        if (restProgram != null)
                            restProgram.setMetadataImages((restImagesProgram).getMetadataImages());
                    }
                    return details;
                }
            )
            .map(res -> res.toArray(new Program[res.size()]))
            .subscribe(this::onResponse, this::onErrorResponse);

    }
}
