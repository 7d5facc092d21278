/*
 * Loads and caches the channel lists and answers lookups by id or by filter flags. updateChannels
 * fetches two lists together and builds two maps: channels, keyed by id in guide order, and
 * liveChannels, a merge of live and recordable guide channels. While a load runs, lookups return
 * null and the ChannelListListeners passed in are queued, then told once about success or failure
 * and dropped. Ids missing from both maps can be fetched one at a time into a separate cache.
 */
package com.welvofen.privirel.ng.model;

import android.util.Pair;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.restapi.EpgApiImpl;

public class ChannelManager {
    private static final String TAG = ChannelManager.class.getSimpleName();

    /**
     * Null means not loaded; a successful load sets this together with liveChannels.
     */
    private Map<Integer, Channel> channels = null;
    private Map<Integer, Channel> liveChannels;
	/**
	 * Single channels fetched by id when absent from both main maps; clear does not reset it.
	 */
	private Map<Integer, Channel> obsoleteChannels = new LinkedHashMap<>();
	/**
	 * Ids already asked for, so each id is fetched at most once, whether or not its fetch
	 * succeeded.
	 */
	private List<Integer> requestedObsoleteChannels = new ArrayList<>();
    private boolean requestingChannels = false;
    /**
     * One-shot queue of listeners waiting for the next load; emptied after each notification.
     */
    private List<ChannelListListener> listeners = new CopyOnWriteArrayList<>();

    public interface ChannelListListener {
        void onChannelListAvailable();

        void onChannelListError();
    }

    /**
     * Flag values: 2 show hidden, 8 only hidden, 4 include non-recordable, 0x10 only live TV
     * access, 0x20 hide scrambled, 0x40 only scrambled; value 1 picks the map in getChannelMap and
     * is ignored here. Input order is kept.
     */
    public static List<Channel> filterChannelList(final Collection<Channel> userChannels, final int filterFlags) {
        List<Channel> channelsToReturn;

        final boolean showHidden = (filterFlags & 2) == 2;
        final boolean showHiddenOnly = (filterFlags & 8) == 8;
        final boolean showHiddenAsWell = showHidden || showHiddenOnly;
        final boolean showNonRecordable = (filterFlags & 4) == 4;
        final boolean showLiveTvOnly = (filterFlags & 0x10) == 0x10;
        final boolean hideScrambled = (filterFlags & 0x20) == 0x20;
        final boolean showScrambledOnly = (filterFlags & 0x40) == 0x40;

        // nothing to filter out
        if (showAllChannels(showHiddenAsWell, showNonRecordable, showHiddenOnly, showLiveTvOnly, hideScrambled, showScrambledOnly)) {
            channelsToReturn = new ArrayList<>(userChannels);
        } else {
            channelsToReturn = new ArrayList<>();
			for (final Channel channel : userChannels) {
				// A channel is skipped as soon as any requested condition rejects it; e.g. flags
				// 0x24 keep non-recordable channels but drop hidden and scrambled ones.
				if ((!showHiddenAsWell && channel.isHiddenByUser())
						|| (showHiddenOnly && !channel.isHiddenByUser())
						|| (!showNonRecordable && !channel.isRecordable())
						|| (showLiveTvOnly && !channel.hasLiveTvAccess())
						|| (hideScrambled && channel.isScrambled())
						|| (showScrambledOnly && !channel.isScrambled())) {
					continue;
				}
				channelsToReturn.add(channel);
			}
        }
        return channelsToReturn;
    }

    public static int[] getChannelIds(final List<Channel> channels) {
        int[] m_channelIds = new int[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            m_channelIds[i] = (channels.get(i)).getChannelId();
        }

        return m_channelIds;
    }

    // bit 0 selects the live channel map
    private Map<Integer, Channel> getChannelMap(int filterFlags) {
        return (filterFlags & 1) == 1 ? this.liveChannels : this.channels;
    }

    private static boolean showAllChannels(boolean showHiddenAsWell, boolean showNonRecordable, boolean showHiddenOnly, boolean showLiveTvOnly, boolean hideScrambled, boolean showScrambledOnly) {
        // Copying without filtering happens only when hidden and non-recordable channels are both
        // wanted and no narrowing flag is set; e.g. flags 6 or 7 qualify, 0x16 does not.
        return showHiddenAsWell && showNonRecordable && !showHiddenOnly && !showLiveTvOnly && !hideScrambled && !showScrambledOnly;
    }

    /**
     * Forces the next lookup to reload; queued listeners, the obsolete cache and its request list
     * are left as they are.
     */
    public void clear() {
        channels = null;
        liveChannels = null;
        requestingChannels = false;
    }

    /**
     * Looks in the guide map, then the live map, then the obsolete cache. If nothing is loaded
     * yet, the first two lookups queue listener and start a load, and while that load is marked
     * running the obsolete fetch is skipped, so the caller gets null and waits for the callback.
     */
    public Channel getChannelData(int channelId, ChannelListListener listener) {
		// Negative ids, such as the -1 left by a failed parse, never match.
		if (channelId < 0) {
			return null;
		}

        Channel channel = getEpgChannelData(channelId, listener);
        if (channel == null) {
            channel = getLiveChannelData(channelId, listener);

            if (channel == null) {
				channel = getObsoleteChannelData(channelId, listener);
            }
        }
        return channel;
    }

    /**
     * channelListMode only picks the map (value 1 for live); no filter bits apply to a single
     * lookup.
     */
    public Channel getChannelData(int channelId, ChannelListListener listener, int channelListMode) {
        Channel channel = null;
        Map<Integer, Channel> chl = getChannelMap(channelListMode);
        if (chl == null) {
            // Starts or joins a load and queues listener; the caller gets null for now.
            getChannels(listener);
        } else {
            channel = chl.get(channelId);
        }

        return channel;
    }

    public List<Channel> getChannels(final ChannelListListener listener) {
        // Flags 6 select the guide map with hidden and non-recordable channels included, which
        // returns every guide channel unfiltered.
        return getChannels(listener, 6);
    }

    public List<Channel> getChannels(final ChannelListListener listener, final int flags) {
        List<Channel> ch = null;
        Map<Integer, Channel> channelMap = this.getChannelMap(flags);
        // A listener is queued only when the requested map is missing; when data is present the
        // caller gets the list directly and the listener is never called.
        if (channelMap == null) {
            if (listener != null && !this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }

            if (!this.requestingChannels) {
                Utility.Log.v(TAG, "getChannelData: no channels and not requesting 'em either");

                this.updateChannels();
            }
        } else {
            ch = filterChannelList(channelMap.values(), flags);
        }

        return ch;
    }

    public Channel getEpgChannelData(int channelId, ChannelListListener listener) {
        int flags = 0;
        return getChannelData(channelId, listener, flags);
    }

    public Channel getLiveChannelData(int channelId, ChannelListListener listener) {
        // Flags 7 include value 1, so the live map is read, whereas the 0 above reads the guide
        // map.
        int flags = 7;
        return getChannelData(channelId, listener, flags);
    }

	public Channel getObsoleteChannelData(int channelId, ChannelListListener listener) {
		Channel channel = obsoleteChannels.get(channelId);
		// Fetched only when not cached, no full load is running and this id was never requested. A
		// result reaches only the listener passed to this call, directly rather than through the
		// queue; errors are ignored.
		if (channel == null && !requestingChannels && !requestedObsoleteChannels.contains(channelId)) {
			requestedObsoleteChannels.add(channelId);
			PrivirelApplication.getInstance().getEpgImpl().getChannels(new int[]{channelId}).subscribe((channels) -> {
				if (channels != null && channels.size() > 0) {
					obsoleteChannels.put(channelId, channels.get(0));
					if (listener != null) {
						listener.onChannelListAvailable();
					}
				}
			}, e -> {});
		}

		return channel;
	}

    /**
     * Sends the ids in list order; both callbacks are optional.
     */
    public void setChannelOrder(List<Channel> channelsList, Action onSuccess, Consumer<Throwable> onError) {
		String channelIdsText = channelsList.stream().map(c -> Integer.toString(c.getChannelId())).collect(Collectors.joining(","));

		PrivirelApplication.getInstance().getRestAPI().setChannelOrder(getChannelIds(channelsList))
				.subscribe(
						() -> {
							//method successful
							if (onSuccess != null) {
								onSuccess.run();
							}
						}, error -> {
							//something went wrong
							if ( onError != null ) {
								onError.accept(error);
							}
						});
    }

    public void updateChannels() {
        Utility.Log.v(TAG, "updateChannels: called, old count: %d", this.channels != null ? this.channels.size() : 0);

        if (this.requestingChannels) {
            return;
        }

        Utility.Log.v(TAG, "updateChannels: refresh channels");
        this.requestingChannels = true;

		EpgApiImpl epgImpl = PrivirelApplication.getInstance().getEpgImpl();

		// The merge runs only when both lists have arrived, and a failure of either fails the
		// whole load. toMap with LinkedHashMap keeps server order, and a repeated id keeps the
		// later channel.
		Single.zip(
				epgImpl.getChannels(false).flattenAsObservable((list) -> {
					return list;
				}).toMap(Channel::getChannelId, (channel) -> {
					return channel;
				}, LinkedHashMap::new),
				epgImpl.getChannels(true).flattenAsObservable((list) -> {
					return list;
				}).toMap(Channel::getChannelId, (channel) -> {
					return channel;
				}, LinkedHashMap::new),
				(epgChannelsMap, liveChannelsMap) -> {
					// Combine Guide Data and Live channels
					Map<Integer, Channel> guideAndLiveChannels = new LinkedHashMap<Integer, Channel>();
					// Example: guide {1,2,3}, live {2,4}, with 1 recordable and unscrambled and 3
					// scrambled: the merge is {1, 2 (live copy), 4} and the guide map ends as {1,
					// 2 (live copy), 3}.
					for (Map.Entry<Integer, Channel> set : epgChannelsMap.entrySet()) {
						// prefer the live version of an epg channel when there is one
						if (liveChannelsMap.containsKey(set.getKey())) {
							// Writes the live copy back into the guide map too, so channels also
							// holds the live object for ids present in both lists.
							set.setValue(liveChannelsMap.get(set.getKey()));
							guideAndLiveChannels.put(set.getKey(), set.getValue());
						}
						// in case the epg data contains a recordable channel not in live channels
						if (set.getValue().isRecordableForAuthorized() && !set.getValue().isScrambled() && !guideAndLiveChannels.containsKey(set.getKey())) {
							guideAndLiveChannels.put(set.getKey(), set.getValue());
						}
					}
					// Live-only channels are appended after all guide-ordered entries.
					for (Map.Entry<Integer, Channel> set : liveChannelsMap.entrySet()) {
						if (!guideAndLiveChannels.containsKey(set.getKey())) {
							guideAndLiveChannels.put(set.getKey(), set.getValue());
						}
					}
					return Pair.create(epgChannelsMap, guideAndLiveChannels);
				}
		).subscribe(pair -> {
			// Maps are set and the flag cleared before listeners run, so a listener calling
			// getChannels gets data instead of starting a new load.
			channels = pair.first;
			liveChannels = pair.second;
			requestingChannels = false;
			ChannelManager.this.notifyListeners(true);
			listeners.clear();
		}, e -> {
			onErrorResponse();
		});
    }

    private void notifyListeners(final boolean success) {
        for (final ChannelListListener listener : this.listeners) {
            if (success) {
                listener.onChannelListAvailable();
            } else {
                listener.onChannelListError();
            }
        }
    }

	/**
	 * Failure leaves the maps as they were (null on a first load), so the next getChannels starts
	 * a new load.
	 */
	private void onErrorResponse() {
		Utility.Log.v(TAG, "onErrorResponse: called");
		requestingChannels = false;
		this.notifyListeners(false);
		listeners.clear();
	}
}
