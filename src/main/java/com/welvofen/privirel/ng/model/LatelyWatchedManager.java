/*
 * Process-wide cache of partly watched items merged from two sources, each paired with play
 * positions from the user preferences API. One source is the recordings from the REST
 * continue-watching call, the other the watchables of the Content set through
 * setLatelyWatchedContent. getUnfinishedPlayables refreshes the cache when it is stale, empty or
 * forced, and otherwise serves the cached list filtered by content type. The instance registers on
 * the default EventBus when created and re-fetches when recordings are removed. uninit clears the
 * cache and unregisters.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.util.Pair;

import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.recordings.RecordingNotFoundForProgramActionEvent;
import com.welvofen.privirel.ng.ui.recordings.RecordingsRemovedActionEvent;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;
import privirel.ng.hal.AsyncResource;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.Watchable;

public class LatelyWatchedManager {

    private static LatelyWatchedManager instance;

    private Map<Object, List<Playable.ContentType>> listeners = new HashMap<>();
    private final List<WatchedPlayable> watchedPlayables = new ArrayList<>();
    private AsyncResource<Content> latelyWatchedContent;
    /**
     * Epoch milliseconds of the last merge that filled the cache. The values -1 and 0 both make
     * the next request stale.
     */
    private long lastUpdated = -1;

    private LatelyWatchedManager() {
        EventBus.getDefault().register(this);
    }

    private List<WatchedPlayable> createdWatchedPlayableList(Map<String, PlayPosition> playPositions,
                                                             List<? extends Playable> playables) {
        List<WatchedPlayable> watchedPlayables = new ArrayList<>();
        for (Playable playable : playables) {
            WatchedPlayable watchedPlayable = WatchedPlayable.from(playable);
            // Positions are looked up by content id. Items with no position keep the values set by
            // WatchedPlayable.from.
            PlayPosition playPosition = playPositions.get(playable.getContentId());
            if (playPosition != null) {
                // The position is turned from milliseconds into whole seconds, so 125,900 ms
                // becomes 125.
                watchedPlayable.setStopPosition(playPosition.getPositionMs().intValue() / 1000);
                watchedPlayable.setTimestamp(playPosition.getUpdated().getTime());
            }
            watchedPlayables.add(watchedPlayable);
        }
        return watchedPlayables;
    }

    private List<WatchedPlayable> getFilteredPlayables(List<WatchedPlayable> watchedPlayables, List<Playable.ContentType> contentTypes) {
        ArrayList<WatchedPlayable> filteredList = new ArrayList<>();

        for (WatchedPlayable watchedPlayable : watchedPlayables) {

            if (watchedPlayable == null) {
                continue;
            }

            // With a content type filter only unfinished playables of those types are kept
            boolean notInterestingContent = contentTypes != null && (!watchedPlayable.isUnfinished() ||
                    !contentTypes.contains(watchedPlayable.getPlayable().getContentType()));

            // With a null content type list every non-null entry is kept, finished or not.
            if (notInterestingContent) {
                continue;
            }

            filteredList.add(watchedPlayable);
        }

        return filteredList;
    }

    public static LatelyWatchedManager getInstance() {
        // Created on the first call, which is also when the EventBus registration happens.
        if (instance == null) {
            instance = new LatelyWatchedManager();
        }
        return instance;
    }

    @Subscribe
    public void onRecordingNotFoundForProgramActionEvent(RecordingNotFoundForProgramActionEvent event) {
        // The missing program id is treated as a removed recording, so the same forced refresh
        // runs.
        onRecordingsRemovedActionEvent(new RecordingsRemovedActionEvent(new long[] {event.programId}));
    }

    @Subscribe
    public void onRecordingsRemovedActionEvent(RecordingsRemovedActionEvent event) {

        // Forces a refresh. The result is discarded, since the call only updates the cache.
        getUnfinishedPlayables(null, true)
                .subscribe();
    }

    public void addWatched(final Context context, final Playable playable, final long timestampMs, final int contentType, final int subContentType) {

        // After a forced refresh, the main-thread callback sets lastUpdated to 0 so the next
        // unforced request also re-fetches. It then posts PlayableBookmarkUpdated for the given
        // playable. Failures are ignored and nothing is posted.
        getUnfinishedPlayables(null, true)
                .delaySubscription(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(playables -> {
                    lastUpdated = 0;
                    EventBus.getDefault().post(new PlayableBookmarkUpdated(playable));
                }, throwable -> {
                });
    }

    public void setLatelyWatchedContent(AsyncResource<Content> latelyWatchedContent) {
        this.latelyWatchedContent = latelyWatchedContent;
    }

    public Single<List<WatchedPlayable>> getUnfinishedPlayables(final List<Playable.ContentType> contentTypes, final Context context) {
        // Delegates without forcing a refresh.
        return getUnfinishedPlayables(contentTypes, false);
    }

    public Single<List<WatchedPlayable>> getUnfinishedPlayables(final List<Playable.ContentType> contentTypes, final boolean forceRefresh) {

        // Cached data is refreshed after five minutes
        if (latelyWatchedContent != null &&
                (System.currentTimeMillis() >= lastUpdated + 300000L ||
                        watchedPlayables.isEmpty() ||
                        forceRefresh)) {

            // If lastUpdated is 1,000,000, a refresh runs at or after 1,300,000. Without
            // latelyWatchedContent the cache is served as it is. The first ten continue-watching
            // recordings are fetched, and their ids are used to request "privirel-program" play
            // positions.
            Single<List<WatchedPlayable>> privirelSingle = PrivirelApplication.getInstance().getRestAPI()
                    .getContinueWatching(0, 10)
                    .onErrorReturnItem(new ArrayList<>())
                    .map(recordings -> {
                        List<String> recordingIds = new ArrayList<>();
                        for (Recording recording : recordings) {
                            recordingIds.add(recording.getId());
                        }
                        return Pair.create(recordings, recordingIds);
                    })
                    .flatMap(pair -> PrivirelApplication.getInstance().getUserPrefsApi()
                            .getPlaypositions(pair.second, "privirel-program")
                            .toMap(PlayPosition::getId)
                            .map(stringPlayPositionMap -> createdWatchedPlayableList(stringPlayPositionMap, pair.first)))
                    .onErrorReturnItem(new ArrayList<>());

            // Each source falls back to an empty list on error. zip therefore always receives both
            // lists, and one failing source still yields the other's items.
            Single<List<WatchedPlayable>> ruutuSingle = (latelyWatchedContent != null ?
                    latelyWatchedContent.forceRefresh() : Single.<Content>error(new NullPointerException()))
                    .flatMap(Content::getWatchables)
                    .map(watchables -> {
                        List<String> watchableIds = new ArrayList<>();
                        for (Watchable watchable : watchables) {
                            watchableIds.add(watchable.getId());
                        }
                        return Pair.create(watchables, watchableIds);
                    })
                    .flatMap(pair -> PrivirelApplication.getInstance().getUserPrefsApi()
                            .getPlaypositions(pair.second, "privirel-vod")
                            .toMap(PlayPosition::getId)
                            .map(stringPlayPositionMap -> createdWatchedPlayableList(stringPlayPositionMap, pair.first)))
                    .onErrorReturnItem(new ArrayList<>());

            return Single.zip(
                    privirelSingle,
                    ruutuSingle,
                    (privirelPlayables, ruutuPlayables) -> {
                        ArrayList<WatchedPlayable> mergedList = new ArrayList<>();
                        mergedList.addAll(privirelPlayables);
                        mergedList.addAll(ruutuPlayables);
                        // Negating the comparison puts the newest timestamp first.
                        Collections.sort(mergedList, (o1, o2) -> -Long.compare(o1.getTimestamp(), o2.getTimestamp()));
                        return mergedList;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(watchableArrayList -> {
                        // Clearing and refilling keeps the same list object that the other paths
                        // read.
                        watchedPlayables.clear();
                        watchedPlayables.addAll(watchableArrayList);

                        lastUpdated = System.currentTimeMillis();

                        return getFilteredPlayables(watchedPlayables, contentTypes);
                    })
                    .doOnError(throwable -> {
                        // An error reaching this point empties the cache, and that empty list is
                        // emitted instead of the error.
                        watchedPlayables.clear();
                    })
                    .onErrorReturn(throwable -> watchedPlayables)
                    .doAfterTerminate(() -> {
                        for (Map.Entry<Object, List<Playable.ContentType>> entry : listeners.entrySet()) {
                            List<WatchedPlayable> filteredPlayables = getFilteredPlayables(watchedPlayables, entry.getValue());
                        }
                    });
        }

        // Without a refresh, the current cache, possibly empty, is filtered and returned at once.
        return Single.just(getFilteredPlayables(watchedPlayables, contentTypes));
    }

    public void uninit() {
        watchedPlayables.clear();
        lastUpdated = -1;
        EventBus.getDefault().unregister(this);
    }
}
