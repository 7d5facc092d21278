/*
 * Supplies page definitions by href, first from an in-memory LRU cache and otherwise from a
 * ViewAPI request or a locally built fallback page. getView wraps the lookup in Single.defer so
 * the cache is consulted at subscription time, and handleViewDefinitionEntry stores a successful
 * fetch according to the CacheMode. Stored entries stay valid for ten minutes unless kept as never
 * expiring, and clear can drop everything or keep only those.
 */
package com.welvofen.privirel.ng.model.mediamorph;

import android.content.Context;

import androidx.collection.LruCache;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import java.time.Instant;
import java.util.Map;

import privirel.ng.mediamorph.ViewAPI;
import privirel.ng.mediamorph.data.ViewDefinition;

public class ViewDefinitionManager {

	public static final String VIEW_FRONT_PAGE = "static://frontpage";

	/**
	 * The capacity of ten counts entries, since no size method is overridden; one definition can
	 * take two slots when stored under both its requested and its self href.
	 */
	private final LruCache<String /* href */, ViewDefinitionEntry> viewDefinitions = new LruCache<>(10);

	public enum CacheMode {
		NORMAL,
		NEVER_EXPIRE,
		NO_CACHE
	}

	/**
	 * Maps the fixed static hrefs to localized tab titles; any other href, or a null context,
	 * gives null.
	 */
	public static String getPageName(Context ctx, String href) {
		if (ctx == null) {
			return null;
		}

		switch (href) {
			case "static://ruutu":
				return ctx.getString(R.string.tab_ruutu);
			case "static://evv":
				return ctx.getString(R.string.tab_evv);
			case "static://hbo":
				return ctx.getString(R.string.search_tab_hbo);
			case "static://rentalpage":
				return ctx.getString(R.string.tab_vods);
			case VIEW_FRONT_PAGE:
				return ctx.getString(R.string.tab_home);
			case "static://sport":
				return ctx.getString(R.string.program_library_sport);
		}

		return null;
	}

	/**
	 * Exact static hrefs pick dedicated endpoints, the fallback details prefix builds a page
	 * locally without a request, and every other href goes to the generic getView call.
	 */
	private Single<ViewDefinition> getView(ViewAPI viewApi, String href) {
		if (href.equals("static://rentalpage"))
			return viewApi.getRentalPage();
		if (href.equals("static://evv"))
			return viewApi.getEVVLandingPage();
		if (href.equals("static://ruutu"))
			return viewApi.getRuutuLandingPage();
		if (href.equals("static://hbo"))
			return viewApi.getHboPage();
		if (href.equals(VIEW_FRONT_PAGE)) {
			return viewApi.getFrontPage();
		} else if (href.equals("static://sport")) {
			return viewApi.getSportPage();
		} else if (href.equals("static://sovellusmarketing")) {
			return viewApi.getSovellusMarketingPage();
		} else if (href.equals("static://sovelluselisaidpromo")) {
			return viewApi.getSovellusElisaIDPromoPage();
		} else if (href.equals("static://sportmarketing")) {
			return viewApi.getSportMarketingPage();
		} else if (href.equals("static://hbomarketing")) {
			return viewApi.getHBOMarketingPage();
		} else if (href.equals("static://tvrecommended")) {
			return viewApi.getTvRecommendedPage();
		} else if (href.equals("static://tvsmartlogin")) {
			return viewApi.getTvSmartLoginPage();
		} else if (href.equals("static://evvmarketing")) {
			return viewApi.getEvvMarketingPage();
		} else if (href.equals("static://onboarding")) {
			return viewApi.getOnboardingPage();
		} else if (href.equals("static://contentfultestpage")) {
			return viewApi.getTestPage();
		} else if (href.equals("static://recordings")) {
			return viewApi.getRecordingsPage();
		} else if (href.startsWith("static://fallbackdetailspage")) {
			String fallbackUrl = ViewDefinitionManagerUtil.INSTANCE
				.getWatchableUrlFromDefaultDetailsViewUrl(href);
			String type = ViewDefinitionManagerUtil.INSTANCE
				.getTypeFromDefaultDetailsViewUrl(href);
			// Parts missing from the href are replaced by empty strings before the default page is
			// built.
			return Single.just(
				ViewDefinitionManagerUtil.INSTANCE
					.createDefaultDetailsViewViewDefinitionForWatchableUrl(
						fallbackUrl != null ? fallbackUrl : "",
						type != null ? type : ""));
		}
		return viewApi.getView(href);
	}

	private void handleViewDefinitionEntry(String href, ViewDefinition viewDefinition, CacheMode cacheMode) {
		// With NO_CACHE the fetched definition still reaches the subscriber; it is only not
		// stored.
		if (cacheMode == CacheMode.NO_CACHE) {
			return;
		}

		ViewDefinitionEntry entry = new ViewDefinitionEntry(viewDefinition, cacheMode == CacheMode.NEVER_EXPIRE);
		viewDefinitions.put(href, entry);
		// If the href is different from the self href, then create also a cache entry with
		// self href, so that the ViewDefinition cache entry is found by either href
		if (viewDefinition.getSelf() != null && !href.equals(viewDefinition.getSelf().getHref())) {
			// Both keys share one entry object, so they expire together and have the same
			// neverExpires flag.
			viewDefinitions.put(viewDefinition.getSelf().getHref(), entry);
		}
	}

	public void clear() {
		clear(false);
	}

	/**
	 * @param leaveNeverExpiredEntries If set to true, then the cache entries with cacheMode NEVER_EXPIRE
	 *                                 will stay in the cache after calling clear(). Otherwise all entries are removed.
	 */
	public void clear(boolean leaveNeverExpiredEntries) {
		if (leaveNeverExpiredEntries) {
			// Keep the never expiring cache entries
			Map<String, ViewDefinitionEntry> mappings = viewDefinitions.snapshot();
			// The snapshot is a copy taken before evictAll empties the cache; reinserting from it
			// restores only the never expiring entries.
			viewDefinitions.evictAll();
			for (Map.Entry<String, ViewDefinitionEntry> entry : mappings.entrySet()) {
				ViewDefinitionEntry viewDefinitionEntry = entry.getValue();
				if (viewDefinitionEntry.neverExpires()) {
					viewDefinitions.put(entry.getKey(), viewDefinitionEntry);
				}
			}
		} else {
			viewDefinitions.evictAll();
		}
	}

	public Single<ViewDefinition> getView(final String href) {
		return getView(href, CacheMode.NORMAL);
	}

	public Single<ViewDefinition> getView(final String href, CacheMode cacheMode) {
		if (href == null) {
			// A null href returns null instead of a Single, so callers must check before
			// subscribing.
			return null;
		}

		return Single.defer(() -> {
			// Reading the entry also marks it as recently used in the LRU order.
			ViewDefinitionEntry entry = viewDefinitions.get(href);

			// Example: an entry created at 12:00:00 is served until 12:09:59. After that a fresh
			// fetch replaces it, unless the entry never expires.
			if (entry != null && entry.isValid()) {
				return Single.just(entry.viewDefinition);
			}

			// The ViewAPI is taken from the application at subscription time; only successful
			// results are cached, so a failed request leaves any expired entry in place and passes
			// its error on.
			return ViewDefinitionManager.this.getView(PrivirelApplication.getInstance().getViewApi(), href)
				.doOnSuccess(viewDefinition -> ViewDefinitionManager.this.handleViewDefinitionEntry(href, viewDefinition, cacheMode));
		});
	}

	public boolean hasView(final String href) {
		if (href == null) {
			return false;
		}

		ViewDefinitionEntry entry = viewDefinitions.get(href);

		// Checks the cache only and never triggers a fetch.
		return entry != null && entry.isValid();
	}

	private static class ViewDefinitionEntry {

		private ViewDefinition viewDefinition;
		private Instant time;
		private boolean neverExpires;

		ViewDefinitionEntry(ViewDefinition viewDefinition, boolean neverExpires) {
			this.viewDefinition = viewDefinition;
			// The timestamp is set once at creation and is not refreshed by later reads.
			time = Instant.now();
			this.neverExpires = neverExpires;
		}

		boolean isValid() {
			// isBefore is strict, so an entry is invalid from exactly 600 seconds after creation
			// onward.
			return neverExpires || Instant.now().isBefore(time.plusSeconds(600));
		}

		boolean neverExpires() {
			return neverExpires;
		}
	}
}
