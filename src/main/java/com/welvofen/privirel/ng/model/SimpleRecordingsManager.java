/*
 * Base class that caches one named list of recordings and notifies listeners when a new response
 * differs from it. Subclasses implement update to fetch data and feed the result to onResponse,
 * which converts the array, compares it with the cache and notifies only on change or on the first
 * response after a reset. The instance registers on the default EventBus so bookmark events can
 * patch play positions in the cached list.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;

public abstract class SimpleRecordingsManager {

	public interface SimpleRecordingsListener {
		void onSimpleRecordingsChanged(String source, List<Recording> recordings);
	}

	private static final String TAG = "SimpleRecordingsManager";
	private final Set<SimpleRecordingsListener> listeners = new HashSet<>();
	private final String name;
	private List<Recording> recs;
	private long lastUpdateTime = -1;

	/**
	 * A null array becomes an empty list, so no content compares equal to an earlier empty
	 * response.
	 */
	private static List<Recording> getAsList(Recording[] recordings) {
		if (recordings == null) {
			// no content
			return new ArrayList<>();
		}
		List<Recording> recs = new ArrayList<>(recordings.length);
		Collections.addAll(recs, recordings);
		return recs;
	}

	public SimpleRecordingsManager(String name) {
		this.name = name;
		recs = new ArrayList<>();

		EventBus.getDefault().register(this);
	}

    private void handleResponse(List<Recording> recs) {
		if (setRecordings(recs)) {
			Utility.Log.v(TAG, "onResponse: [%s] list of recordings changed", name);
			for (SimpleRecordingsListener listener : listeners) {
				listener.onSimpleRecordingsChanged(name, getRecordings());
			}
		}
    }

	private boolean setRecordings(List<Recording> recs) {
		// A negative timestamp forces a change, so the first response after construction, clear or
		// invalidate always notifies, even when empty; otherwise List.equals compares element by
		// element.
		boolean recsChanged = lastUpdateTime < 0 || !this.recs.equals(recs);

		if (recsChanged) {
			this.recs = recs;
		}

		// set last update time
		lastUpdateTime = System.currentTimeMillis();

		return recsChanged;
	}

	public void addListener(SimpleRecordingsListener listener) {
		listeners.add(listener);
	}

	public void clear() {
		lastUpdateTime = -1;
		// Empties the list in place; with lastUpdateTime at -1, shouldUpdate returns true and the
		// next response notifies.
		recs.clear();
		// not emitting any changes
	}

	/**
	 * Returns the live cached list, not a copy; listeners receive this same reference.
	 */
	public List<Recording> getRecordings() {
		return recs;
	}

	public void invalidate() {
		lastUpdateTime = -1;
		update();
	}

	/**
	 * Updates play positions in place by program id without notifying listeners.
	 */
	@Subscribe
	public void onPlayableBookmarkUpdated(PlayableBookmarkUpdated event) {
		Playable playable = event.playable;
		if (playable instanceof Recording) {
			Recording record = (Recording) playable;
			for (Recording rec : recs) {
				if (rec.getProgramId() == record.getProgramId()) {
					rec.setPlayPosition(record.getPlayPosition());
				}
			}
		}
	}

	protected void onResponse(Recording[] recordings) {
		List<Recording> recsList = getAsList(recordings);
        handleResponse(recsList);
    }

	public void removeListener(SimpleRecordingsListener listener) {
		listeners.remove(listener);
	}

	public boolean shouldUpdate() {
		// True once five minutes (300000 ms) have passed since the last response; with
		// lastUpdateTime at -1 the difference is the whole current time, so it is true.
		return System.currentTimeMillis() - lastUpdateTime >= 5 * 60000;
	}

	public abstract void update();
}
