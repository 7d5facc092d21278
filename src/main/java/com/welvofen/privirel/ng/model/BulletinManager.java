/*
 * Fetches bulletin lists, turns each bulletin's raw actions into app navigation actions, and
 * caches the results per key. Callers of the getBulletins overloads get the cached list at once
 * (null before the first load), while getBulletins may start a background request. When that
 * request returns, bulletinResponseListener waits for the channel list, builds BulletinItems,
 * stores them with a timestamp and tells every registered BulletinListener. The loading set stops
 * a second request for a key while one is marked as running, and cached entries go stale after
 * BULLETIN_VALID_TIME.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiConsumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.BulletinAction;
import privirel.ng.mediamorph.data.BulletinListAsyncResource;

public class BulletinManager {
	private static final String TAG = BulletinManager.class.getSimpleName();

	/**
	 * Copy-on-write, so a listener can add or remove itself inside bulletinsReceived without
	 * disturbing the loop in notifyListeners.
	 */
	private final List<BulletinListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Keys with a request in flight; added in getBulletins and removed when the fetch or the item
	 * build finishes, on success or on failure.
	 */
	private final Set<Object> loading = new CopyOnWriteArraySet<>();

	public void addListener(final BulletinListener listener) {
		// Null and duplicate listeners are ignored, so each listener is told once per update.
		if (listener != null && !this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Maps one server action to zero or one Action in a list; null comes back only for a null
	 * input, and an unrecognised or unusable action gives an empty list that the caller simply
	 * merges.
	 */
	private List<Action> createBulletinAction(final BulletinAction bulletinAction, final ChannelManager channelManager) {
		if (bulletinAction == null) {
			return null;
		}

		final List<Action> actions = new ArrayList<>();
		final String id = bulletinAction.getId();
		if (BulletinAction.ActionType.goToChannel == bulletinAction.getActionType() && id != null) {
			int channelId = -1;
			try {
				// A non-numeric id leaves channelId at -1, which getChannelData rejects at once,
				// so no action is made.
				channelId = Integer.parseInt(id);
			} catch (final NumberFormatException nfe) {
				Utility.Log.e(TAG, "failed to read channel id %s", id);
			}

			// An id found in neither channel map nor the obsolete cache drops the action; the
			// obsolete lookup may start a single-channel fetch that only helps later builds.
			if (channelManager.getChannelData(channelId, null) != null) {
				actions.add(new Action(Action.Type.OpenEpg, id));
			}
		} else if (BulletinAction.ActionType.goToApplication == bulletinAction.getActionType()) {
			Action action;
			// Precedence runs title URL, then title id, then the fixed ids below; e.g. titleId "x"
			// with id "rentals" gives OpenWatchable with ui context STORE, not OpenRentals.
			if (bulletinAction.getTitleUrl() != null) {
				action = new Action(Action.Type.OpenWatchable, bulletinAction.getTitleId(), this.mapIdToUiContext(id), bulletinAction.getTitleUrl());
				actions.add(action);
			} else if (bulletinAction.getTitleId() != null) {
				action = new Action(Action.Type.OpenWatchable, bulletinAction.getTitleId(), this.mapIdToUiContext(id));
				actions.add(action);
			} else if ("rentals".equals(id)) {
				actions.add(new Action(Action.Type.OpenRentals, null));
			} else if ("evv".equals(id)) {
				actions.add(new Action(Action.Type.OpenEvv, null));
			} else {
				// Stays -1 unless the id names a program library, and only a positive value yields
				// an action.
				long programLibraryId = -1L;

				if ("hbo".equals(id)) {
					programLibraryId = 2171L;
				} else if ("areena".equals(id)) {
					Utility.Log.d(TAG, "createBulletinAction: skipping areena action");
				} else {
					Utility.Log.e(TAG, "createBulletinAction: unexpected action id: %s", id);
				}

				if (programLibraryId > 0L) {
					action = new Action(Action.Type.OpenProgramLibrary, Long.toString(programLibraryId));
					actions.add(action);
				}
			}
		}

		return actions;
	}

	/**
	 * Builds one BulletinItem per bulletin in input order, joining the actions from all of its
	 * BulletinActions; channel checks go through the application's ChannelManager.
	 */
	private List<BulletinItem> createBulletinActions(final List<Bulletin> items, final List<Channel> channels) {
		final List<BulletinItem> list = new ArrayList<>();
		final ChannelManager channelManager = PrivirelApplication.getInstance().getChannelManager();

		for (final Bulletin item : items) {
			final BulletinItem action = new BulletinItem(item.getId(), item.getImageUrl(), item.getTemplatedScalerImageHref(), item.getTitle(), item.getPublished(), item.getDescription());
			final List<Action> actions = new ArrayList<>();

			// A bulletin with no actions still produces an item, with an empty action list.
			if (!Utility.isEmpty(item.getActions())) {
				for (final BulletinAction bulletinAction : item.getActions()) {
					final List<Action> newActions = this.createBulletinAction(bulletinAction, channelManager);
					if (newActions != null) {
						actions.addAll(newActions);
					}
				}
			}

			action.actions = actions;
			list.add(action);
		}

		return list;
	}

	/**
	 * Drops every cached list, timestamp and in-flight mark, so the next get for any key fetches
	 * again; listeners stay registered, and a request already running still stores its result when
	 * it completes.
	 */
	public void clear() {
		this.bulletinItems.clear();
		this.lastUpdated.clear();
		this.loading.clear();
	}

	public List<BulletinItem> getAllBulletins() {
		return getAllBulletins(false);
	}

	/**
	 * All bulletins share the fixed key "all"; the Single is built on each call but is only
	 * subscribed when getBulletins decides to fetch.
	 */
	public List<BulletinItem> getAllBulletins(boolean refresh) {
		final Single<List<Bulletin>> request = PrivirelApplication.getInstance().getViewApi().getAllBulletins();
		return this.getBulletins("all", request, refresh);
	}

	/**
	 * The resource object serves as both cache key and request, and forceRefresh runs before
	 * getBulletins can subscribe to it.
	 */
	public List<BulletinItem> getBulletinsByCollection(final BulletinListAsyncResource request, boolean refresh) {
		if (refresh) {
			request.forceRefresh();
		}

		return this.getBulletins(request, request, refresh);
	}

	public List<BulletinItem> getBulletinsByCollectionId(final String bulletinCollectionId, boolean refresh) {
		final Single<List<Bulletin>> request = PrivirelApplication.getInstance().getViewApi().getBulletinCollection(bulletinCollectionId);
		return this.getBulletins(bulletinCollectionId, request, refresh);
	}

	/**
	 * Returns whatever is cached for key right away and, when needed, starts a fetch whose result
	 * reaches callers only through listeners. A fetch starts when nothing is cached, refresh is
	 * set or the entry is stale, unless one is already loading.
	 */
	private List<BulletinItem> getBulletins(final Object key, final Single<List<Bulletin>> request, boolean refresh) {
		List<BulletinItem> actions = this.bulletinItems.getOrDefault(key, null);
		Long lastUpdateTime = this.lastUpdated.getOrDefault(key, -1L);
		// Keeps the addition below from unboxing a null.
		if (lastUpdateTime == null) {
			lastUpdateTime = -1L;
		}

		// Example: loaded at time T, a plain call fetches again once now reaches T + 3600000 ms;
		// with nothing stored, -1 + 3600000 is long past, so a first call fetches unless a load is
		// running.
		if ((actions == null || refresh || System.currentTimeMillis() >= lastUpdateTime + BULLETIN_VALID_TIME) && !this.loading.contains(key)) {
			this.loading.add(key);
			// The result is handed over on the main thread; a fetch error only clears the loading
			// mark, leaving cache and listeners untouched so a later call can retry.
			request.observeOn(AndroidSchedulers.mainThread()).subscribe((list) -> this.bulletinResponseListener.accept(key, list), (error) -> this.loading.remove(key));
		}

		return actions;
	}

	/**
	 * Emits the channel list once per subscription: at once if ChannelManager already has it,
	 * otherwise when its load finishes; a failed load becomes an error here.
	 */
	private final Single<List<Channel>> channels = Single.create((subscriber) -> {
		final List<Channel> source = PrivirelApplication.getInstance().getChannelManager().getChannels(new ChannelManager.ChannelListListener() {
			public void onChannelListAvailable() {
				if (!subscriber.isDisposed()) {
					// The list is read again because the callback only signals that it is
					// available.
					subscriber.onSuccess(PrivirelApplication.getInstance().getChannelManager().getChannels(null));
				}

			}

			public void onChannelListError() {
				if (!subscriber.isDisposed()) {
					subscriber.onError(new NullPointerException());
				}

			}
		});
		// Null means the load is pending and the listener above will complete the subscriber.
		if (source == null) {
			return;
		}

		subscriber.onSuccess(source);
	});

	private final Map<Object, List<BulletinItem>> bulletinItems = new HashMap<>();
	private final Map<Object, Long> lastUpdated = new HashMap<>();
	/**
	 * Runs after a successful fetch: waits for channels so channel actions can be checked, builds
	 * the items, then on the main thread clears the loading mark and, only on success, stores the
	 * items with the current time and notifies listeners.
	 */
	private final BiConsumer<Object, List<Bulletin>> bulletinResponseListener = (key, bulletins) -> this.channels
			.map((channels) -> this.createBulletinActions(bulletins, channels))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe((items, ex) -> {
				this.loading.remove(key);
				if (ex == null) {
					bulletinItems.put(key, items);
					lastUpdated.put(key, System.currentTimeMillis());
					this.notifyListeners(key);
				}
			});

	/**
	 * Only "rentals" and "hbo" have a UI context; any other id, null included, gives null.
	 */
	private String mapIdToUiContext(String id) {
		if ("rentals".equals(id)) {
			return "STORE";
		}
		if ("hbo".equals(id)) {
			return "HBO";
		}
		return null;
	}

	/**
	 * Each listener gets the key, so one listener can follow several bulletin lists.
	 */
	private void notifyListeners(final Object key) {
		for (final BulletinListener listener : this.listeners) {
			listener.bulletinsReceived(key, bulletinItems.getOrDefault(key, new ArrayList<>()));
		}
	}

	public void removeListener(final BulletinListener listener) {
		if (listener != null && this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	static final int BULLETIN_VALID_TIME = 3600000; // one hour

	/**
	 * Target of a bulletin action; id holds a channel id, title id or program library id depending
	 * on type, and is null for OpenRentals and OpenEvv.
	 */
	public static class Action implements Serializable {
		public enum Type {
			OpenEpg,
			OpenRentals,
			OpenProgramLibrary,
			OpenWatchable,
			OpenEvv,
			OpenRuutu
		}

		public final Type type;
		public final String id;
		public final String titleUrl;
		public final String uiContext;

		Action(Type type, String id) {
			this(type, id, null);
		}

		Action(Type type, String id, String uiContext) {
			this(type, id, uiContext, null);
		}

		Action(Type type, String id, String uiContext, String titleUrl) {
			this.type = type;
			this.id = id;
			this.uiContext = uiContext;
			this.titleUrl = titleUrl;
		}
	}

	/**
	 * Display copy of one bulletin; actions is filled in by createBulletinActions after
	 * construction.
	 */
	public static class BulletinItem implements Identifiable, Serializable {
		public final String id;
		public final String imageUrl;
		public final String templatedScalerImageHref;
		public final String title;
		public final Date date;
		public final String description;
		public List<Action> actions = new ArrayList<>();

		BulletinItem(final String id, final String imageUrl, final String templatedScalerImageHref, final String title, final Date date, final String description) {
			this.id = id;
			this.imageUrl = imageUrl;
			this.templatedScalerImageHref = templatedScalerImageHref;
			this.title = title;
			this.date = date;
			this.description = description;
		}

		@Override
		public String getId() {
			return this.id;
		}
	}

	public interface BulletinListener {
		void bulletinsReceived(Object key, List<BulletinItem> items);
	}
}
