/*
 * Holds the state of a content details screen as a chain of RxJava subjects. A watchable resource
 * is resolved, and each loaded object feeds the resources of its parts (purchasables, metadata,
 * seasons, directors, cast, episodes). Their loaded values in turn drive the tab list, the cover
 * image and the list of rows the screen renders. initialize must run first: it seeds the watchable
 * and action buttons, registers the download and purchase listeners and builds the flows, and the
 * public observe methods then hand the latest values to the main thread. User actions such as
 * favorite toggles, purchases and recording starts, cancels, deletes and restores call remote APIs
 * and then force the affected resources to reload, while the selected tab, season, highlighted
 * episode and description truncation are written to the SavedStateHandle and read back as the
 * subjects' starting values.
 */
package com.welvofen.privirel.ng.ui.model

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.welvofen.privirel.R
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ng.model.Identifiable
import com.welvofen.privirel.ng.model.PrivirelDownloadManager
import com.welvofen.privirel.ng.ui.ConfirmationDialog
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator
import com.welvofen.privirel.ng.ui.offline.DownloadDrawable
import com.welvofen.privirel.ng.ui.offline.OfflineDialog
import com.welvofen.privirel.ng.ui.purchase.PurchaseCompletedEvent
import com.welvofen.privirel.player.PlayerHelper
import com.welvofen.privirel.ui.ErrorPopup
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Notification
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Function3
import io.reactivex.rxjava3.functions.Function4
import io.reactivex.rxjava3.functions.Function6
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.ReplaySubject

import java.io.Serializable
import java.util.Optional
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.HttpException

import privirel.RetrofitUtil
import privirel.model.CredentialManager
import privirel.model.Utility
import privirel.model.Utility.Log
import privirel.ng.data.Playable
import privirel.ng.hal.AsyncResource
import privirel.ng.hal.PagingResource
import privirel.ng.mediamorph.data.Action
import privirel.ng.mediamorph.data.Episodes
import privirel.ng.mediamorph.data.Image
import privirel.ng.mediamorph.data.Metadata
import privirel.ng.mediamorph.data.Person
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.Seasons
import privirel.ng.mediamorph.data.Watchable
import privirel.ng.mediamorph.data.WatchableAsyncResource
import privirel.ng.mediamorph.data.WatchableInformationBlock
import privirel.ng.mediamorph.data.WatchableTvProgram

class WatchableDetailsModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Guards initialize so listeners and flows are set up once per model instance; it is set only
     * after createDataFlows has run.
     */
    private var isInitialized = false
    var container: Container? = null
        private set
    var theme: ThemeEvaluator? = null
        private set
    /**
     * Pixel width used to request and resize the cover. This value applies until continueInit
     * stores the width passed to initialize, and stays when that width is null.
     */
    private var screenWidth = 1920

    /**
     * Collects the subscriptions of the flows and of most user actions; onCleared clears it.
     */
    private val disposable = CompositeDisposable()
    /**
     * Resource subjects hold the AsyncResource still to be resolved; each paired plain subject
     * holds the loaded value. Optional.empty stands for absent, since the subjects cannot carry
     * null.
     */
    private val watchableResourceSubject = BehaviorSubject.create<Optional<AsyncResource<Watchable>>>()
    private val watchableSubject = BehaviorSubject.create<Optional<Watchable>>()
    private val actionButtonSubject = BehaviorSubject.create<Optional<List<Action>>>()
    private val metadataResourceSubject = BehaviorSubject.create<Optional<AsyncResource<Metadata>>>()
    private val metadataSubject = BehaviorSubject.create<Optional<Metadata>>()
    private val coverImageSubject = BehaviorSubject.create<Optional<Image>>()
    private val coverSubject = BehaviorSubject.create<Optional<Pair<Bitmap?, Drawable?>>>()
    private val directorsResourceSubject = BehaviorSubject.create<Optional<AsyncResource<List<Person>>>>()
    private val directorsSubject = BehaviorSubject.create<Optional<List<Person>>>()
    private val castResourceSubject = BehaviorSubject.create<Optional<AsyncResource<List<Person>>>>()
    private val castSubject = BehaviorSubject.create<Optional<List<Person>>>()
    private val personsSubject = BehaviorSubject.create<Optional<List<Person>>>()
    private val purchasablesResourceSubject = BehaviorSubject.create<Optional<AsyncResource<List<Purchasable>>>>()
    private val purchasableSubject = BehaviorSubject.create<Optional<List<Purchasable>>>()
    private val seasonsResourceSubject = BehaviorSubject.create<Optional<AsyncResource<Seasons>>>()
    private val seasonsSubject = BehaviorSubject.create<Optional<Seasons>>()
    private val seasonWatchablesSubject = BehaviorSubject.create<Optional<List<Watchable>>>()
    /**
     * Starts from the season comparator saved under state_selected_season, or empty on a fresh
     * screen; the actual season is resolved later against the loaded season list.
     */
    private val selectedSeasonComparatorSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<Watchable.WatchableContentEqualityComparator>("state_selected_season")))
    private val selectedSeasonSubject = BehaviorSubject.create<Optional<Watchable>>()
    private val episodesResourceSubject = BehaviorSubject.create<Optional<AsyncResource<Episodes>>>()
    private val episodesSubject = BehaviorSubject.create<Optional<Episodes>>()
    private val episodeWatchablesSubject = BehaviorSubject.create<Optional<List<Watchable>>>()
    /**
     * Starts from the highlighted episode saved under state_highlighted_episode, or empty.
     */
    private val highlightedEpisodeSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<HighlightedEpisode>("state_highlighted_episode")))
    /**
     * Stays empty until loadFavoriteStatus answers, and remains empty for watchables that cannot
     * be favorited, which keeps toggleFavorite waiting.
     */
    private val favoriteSubject = BehaviorSubject.createDefault(Optional.empty<Boolean>())
    /**
     * Emits key and flag pairs only when a flag changes; the current flag per key lives in
     * descriptionTruncatedMap, which is saved in the SavedStateHandle. A key not in the map counts
     * as truncated.
     */
    private val descriptionTruncatedSubject = PublishSubject.create<Pair<String?, Boolean>>()
    private val descriptionTruncatedMap = (savedStateHandle.get<MutableMap<String?, Boolean>>("state_description_truncations") ?: mutableMapOf())
    /**
     * Controls the PROGRESS row appended after the episode rows.
     */
    private val loadingSubject = BehaviorSubject.createDefault(false)
    private val seasonsLoadingSubject = BehaviorSubject.createDefault(false)
    private val viewHolderSubject = BehaviorSubject.createDefault<List<ViewHolderInfo>>(emptyList())
    private val tabsSubject = BehaviorSubject.createDefault<List<Tab>>(emptyList())
    /**
     * Starts from the tab saved under state_mode; the tab fallback flow replaces it when it is
     * missing or not among the current tabs.
     */
    private val selectedTabSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<Tab>("state_mode")))
    private val versionsResourceSubject = BehaviorSubject.createDefault(Optional.empty<AsyncResource<List<Watchable>>>())
    private val versionsSubject = BehaviorSubject.createDefault(Optional.empty<List<*>>())
    /**
     * Three-state switch driven in createDataFlows: SHOULD_STOP_SHOWING is a request that the flow
     * turns into NOT_SHOWING after clearing the versions resource.
     */
    private val versionViewVisibilitySubject = BehaviorSubject.createDefault(VersionsViewVisibility.NOT_SHOWING)
    /**
     * Internal pipe: finished removals are posted here and handled by onRemovedRecordings through
     * the subscription made in createDataFlows.
     */
    private val removedRecordingsPipeSubject = PublishSubject.create<Triple<RemoveReason, RemovalSource, List<Long>>>()
    private val informRecordingsDeletedSubject = PublishSubject.create<Pair<RemovalSource, List<Long>>>()
    private val informRecordingsRestoredSubject = PublishSubject.create<List<Long>>()
    private val informRecordingsCancelledSubject = PublishSubject.create<List<Long>>()
    private val postActivityFinishSubject = PublishSubject.create<Pair<ActivityFinishReason, Optional<List<Long>>>>()
    /**
     * A behavior subject, so a new download observer first receives the latest change for any
     * content id, which observeDownloadUpdates then filters by id.
     */
    private val downloadSubject = BehaviorSubject.create<Notification<String>>()
    private val downloadListenerSubject = PublishSubject.create<String>()
    /**
     * Replays its single signal, so an observer subscribing after the first content has appeared
     * still receives it along with the completion.
     */
    private val initialDataHasLoadedSubject = ReplaySubject.create<Unit>()
    /**
     * Every download callback reduces to the content id of the affected download, which reaches
     * downloadSubject through the flow built in createDataFlows.
     */
    private val downloadListener = object : PrivirelDownloadManager.Listener {
        override fun onDownloadChanged(download: Download) {
            val contentId = PrivirelDownloadManager.getContentIdForDownload(download)
            downloadListenerSubject.onNext(contentId)
        }

        override fun onDownloadRemoved(download: Download) {
            onDownloadChanged(download)
        }

        override fun onDownloadProgressUpdate(download: Download) {
            onDownloadChanged(download)
        }

        // A pending request is known only by its content id, so the id is pushed directly.
        override fun onRequestPendingChanged(contentId: String, isPending: Boolean) {
            /* Add changes to stream */
            downloadListenerSubject.onNext(contentId)
        }

        override fun onLicenseTimeUpdated(download: Download) {
            /* handled like any other download change */
            onDownloadChanged(download)
        }
    }

    /**
     * Picasso target for the cover, kept in a field because Picasso holds targets weakly. Each
     * outcome becomes a coverSubject value: the bitmap on success, otherwise the placeholder or
     * error drawable.
     */
    private val coverListener = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            setCover(bitmap)
        }

        override fun onBitmapFailed(e: Exception, drawable: Drawable?) {
            setCover(null, drawable)
        }

        override fun onPrepareLoad(drawable: Drawable?) {
            setCover(null, drawable)
        }
    }

    /**
     * EventBus subscriber registered in continueInit; any completed purchase reloads the watchable
     * so the new rights are reflected.
     */
    private val purchaseCompletedListener = object {
        @Subscribe
        fun onPurchaseCompleted(event: PurchaseCompletedEvent) {
            updateAll()
        }
    }

    /**
     * Each observe method exposes one subject delivered on the main thread; behavior subjects
     * replay their latest value to a new subscriber.
     */
    @MainThread
    fun observeHighlightedEpisode(): Observable<Optional<HighlightedEpisode>> {
        return highlightedEpisodeSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeWatchable(): Observable<Optional<Watchable>> {
        return watchableSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observePurchasables(): Observable<Optional<List<Purchasable>>> {
        return purchasableSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeMetadata(): Observable<Optional<Metadata>> {
        return metadataSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeCoverImage(): Observable<Optional<Pair<Bitmap?, Drawable?>>> {
        return coverSubject.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Delivers the combined person list: directors, flagged as such, followed by cast.
     */
    @MainThread
    fun observeCast(): Observable<Optional<List<Person>>> {
        return personsSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeFavoriteStatus(): Observable<Optional<Boolean>> {
        return favoriteSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeSeasonWatchables(): Observable<Optional<List<Watchable>>> {
        return seasonWatchablesSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeSelectedSeason(): Observable<Optional<Watchable>> {
        return selectedSeasonSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeSeasonsLoading(): Observable<Boolean> {
        return seasonsLoadingSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeTabs(): Observable<List<Tab>> {
        return tabsSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeSelectedTab(): Observable<Optional<Tab>> {
        return selectedTabSubject.observeOn(AndroidSchedulers.mainThread())
    }


    @MainThread
    fun observeViewHolders(): Observable<List<ViewHolderInfo>> {
        return viewHolderSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeRecordingVersions(): Observable<*> {
        return versionsSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeRecordingsDeleted(): Observable<Pair<RemovalSource, List<Long>>> {
        return informRecordingsDeletedSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeRecordingsRestored(): Observable<List<Long>> {
        return informRecordingsRestoredSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeRecordingsCancelled(): Observable<List<Long>> {
        return informRecordingsCancelledSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observePostActivityFinish(): Observable<Pair<ActivityFinishReason, Optional<List<Long>>>> {
        return postActivityFinishSubject.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Only changes whose content id equals downloadId pass, so the replayed latest change is
     * dropped when it belongs to another download.
     */
    @MainThread
    fun observeDownloadUpdates(downloadId: String?): Observable<Notification<String>> {
        return downloadSubject
                .filter { it.value == downloadId }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * First emits the stored flag for key, true when the key is unknown, then every later toggle
     * of the same key.
     */
    @MainThread
    fun observeDescriptionTruncation(key: String?): Observable<Boolean> {
        return descriptionTruncatedSubject
                .filter { it.first == key }
                .map { it.second }
                .startWith(Observable.just(descriptionTruncatedMap.getOrDefault(key, true)))
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Emits once and completes; see informInitialDataHasLoaded.
     */
    @MainThread
    fun observeInitialDataHasLoaded(): Observable<*> {
        return initialDataHasLoadedSubject.observeOn(AndroidSchedulers.mainThread())
    }

    @MainThread
    fun observeVersionsViewVisibility(): Observable<*> {
        return versionViewVisibilitySubject.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reads the current episodes once, waiting if none has been published yet. A paging resource
     * loads its next page, and if the Episodes object then reports loading, the progress row is
     * switched on; the episode flow switches it off when the next list of watchables arrives.
     */
    @MainThread
    fun loadMoreEpisodes() {
        disposable.add(episodesSubject
                .firstOrError()
                .subscribe({
                    it.orElse(null).let { loadable -> if (loadable is PagingResource<*, *>) loadable.loadNextPage() }
                    it.orElse(null).let { loadable -> if (loadable is Episodes && loadable.isLoading) setLoading(true) }
                }, { }))
    }


    /**
     * Same as loadMoreEpisodes for seasons; seasonsLoading is switched off when the next season
     * list arrives.
     */
    @MainThread
    fun loadMoreSeasons() {
        disposable.add(seasonsSubject
                .firstOrError()
                .subscribe({
                    it.orElse(null).let { loadable -> if (loadable is PagingResource<*, *>) loadable.loadNextPage() }
                    it.orElse(null).let { loadable -> if (loadable is Seasons && loadable.isLoading) setSeasonsLoading(true) }
                }, { }))
    }

    /**
     * Non-program watchables and programs without versions push an empty resource, which clears
     * the loaded versions; the visibility flow shows the view only once a non-empty list has
     * loaded.
     */
    @MainThread
    fun showVersionsViewForWatchable(watchable: Watchable) {
        setVersionsResource((watchable as? WatchableTvProgram)?.versions)
    }

    /**
     * Only requests closing; the visibility flow clears the resource and moves to NOT_SHOWING.
     */
    @MainThread
    fun hideVersionsView() {
        setVersionViewVisibility(VersionsViewVisibility.SHOULD_STOP_SHOWING)
    }

    @MainThread
    fun selectSeason(season: Watchable) {
        selectSeason(season.contentEqualityComparator)
    }

    /**
     * Saves the comparator so the choice survives recreation; the season flow resolves it against
     * the loaded seasons and falls back to the first season when it matches none.
     */
    @MainThread
    fun selectSeason(seasonComparator: Watchable.WatchableContentEqualityComparator) {
        setSelectedSeasonComparator(seasonComparator)
    }

    @MainThread
    fun highlightEpisode(watchable: Watchable) {
        // hasRunAnimation false marks a plain highlight; highlightedEpisodeAnimated passes true
        // instead.
        setHighlightedEpisode(HighlightedEpisode(watchable.contentEqualityComparator, false))
    }

    @MainThread
    fun highlightedEpisodeAnimated(watchable: Watchable) {
        setHighlightedEpisode(HighlightedEpisode(watchable.contentEqualityComparator, true))
    }

    @MainThread
    fun clearHighlightedEpisode() {
        setHighlightedEpisode(null)
    }

    /**
     * Unknown keys count as truncated, so the first toggle of a new key shows the full text.
     */
    @MainThread
    fun toggleDescriptionTruncated(key: String?) {
        val truncated = descriptionTruncatedMap.getOrDefault(key, true)
        setDescriptionTruncated(key, !truncated)
    }

    @MainThread
    fun selectTab(selectedTab: Tab) {
        setSelectedTab(selectedTab)
    }

    /**
     * Waits for the first known favorite status, so a tap before the status loads is carried out
     * once it arrives, and not at all while the status stays empty. true removes and false adds;
     * each path updates favoriteSubject on success, after which the view definition cache is
     * cleared.
     */
    @MainThread
    fun toggleFavorite(watchable: Watchable) {
        disposable.add(favoriteSubject
                .filter { it.isPresent }
                .firstOrError()
                .flatMapCompletable {
                    val favorite: Boolean = it.get()
                    when (favorite) {
                        true -> removeFavorite(watchable)
                        false -> setFavorite(watchable)
                    }
                }
                .subscribe { PrivirelApplication.getInstance().viewDefinitionManager.clear(true) })
    }

    /**
     * First shows a pending state for anything not yet downloaded, then returns if a request is
     * already pending, so repeated taps open no second dialog. Otherwise a downloaded item gets
     * the delete/renew dialog and anything else the start dialog; both need a FragmentActivity
     * behind the context.
     */
    @MainThread
    fun downloadClicked(context: Context, watchable: Watchable?, downloadDrawable: DownloadDrawable) {
        if (watchable == null) return
        val manager = PrivirelApplication.getInstance().privirelDownloadManager
        // Set to pending
        if (!manager.isDownloaded(watchable)) {
            // Not downloaded, so set the update status to pending
            downloadDrawable.update(Download(
                    DownloadRequest.Builder("", Uri.EMPTY).build(),
                    Download.STATE_QUEUED, 0, 0, 0, 0, 0
            ))
        }
        // Already pending
        if (manager.isRequestPending(watchable)) return
        val activity = Utility.getActivity(context)
        if (activity is FragmentActivity &&
                activity.supportFragmentManager != null) {
            if (manager.isDownloaded(watchable)) {
                OfflineDialog.displayDeleteRenewDialog(context, activity.supportFragmentManager,
                        manager.downloads[watchable.contentId])
            } else {
                OfflineDialog.displayDownloadStartDialog(context,
                        activity.supportFragmentManager, watchable, downloadDrawable)
            }
        } else {
            Log.e(TAG, "Activity is null or not a FragmentActivity")
        }
    }

    fun play(playable: Playable, container: Container?, ctx: Context) {
        PlayerHelper.openPlayablePlayer(playable, container, ctx)
    }

    /**
     * Logs the browse click with the row position, then plays through play.
     */
    fun playEpisode(playable: Playable, container: Container?, ctx: Context, position: Int?) {
        PrivirelAnalytics.browsing.logContentBrowsingClick(AnalyticsHelpers.getScreenName(container, playable),
                AnalyticsHelpers.createPrivirelContainer(container), AnalyticsHelpers.createPrivirelContent(playable),
                position)
        play(playable, container, ctx)
    }

    /**
     * Waits for the first loaded watchable and purchases it, so a tap made before loading is
     * deferred rather than dropped; errors are ignored.
     */
    fun purchaseClicked(context: Context, purchasable: Purchasable?) {
        disposable.add(observeWatchable()
                .filter { it.isPresent }
                .firstOrError()
                .subscribe({ purchase(context, it.get(), purchasable) }, { }))
    }

    /**
     * Users without credentials go straight to the purchase dialog. Otherwise a free purchase is
     * tried; on success, after 250 ms, the watchable is reloaded and a present watchable is opened
     * in the player, and any failure, including no free option, falls back to the dialog.
     */
    fun purchase(context: Context, watchable: Watchable, purchasable: Purchasable?) {
        if (!CredentialManager.getInstance(context).hasCredentials()) {
            showPurchaseDialog(context, watchable, purchasable)
            return
        }
        disposable.add(PurchaseUtil.tryFreePurchase(watchable, container, context)
                .delay(250, TimeUnit.MILLISECONDS)
                .andThen(Single.defer {
                    // Reload the watchable so that it can be played after the purchase
                    updateAll()
                    // Deferred so updateAll runs only after the free purchase and the delay have
                    // completed, not when the chain is assembled.
                    observeWatchable().filter { it.isPresent }.firstOrError()
                })
                .subscribe({
                    PlayerHelper.openPlayablePlayer(it.get() as Playable, container, context)
                }, {
                    Log.d(TAG, "Free purchase failed or not available", it)
                    showPurchaseDialog(context, watchable, purchasable)
                }))
    }

    private fun showPurchaseDialog(context: Context, watchable: Watchable, purchasable: Purchasable?) {
        // Sends the product-view event, then shows the dialog with the action buttons stored by
        // initialize, or null when there were none.
        AnalyticsHelpers.sendProductViewEvent(context, watchable, container, purchasable)
        disposable.add(actionButtonSubject
                .firstOrError()
                .subscribe { actionButtons ->
                    PurchaseUtil.showPurchaseDialog(context, watchable, actionButtons.orElse(null), container)
                })
    }

    /**
     * Only TV programs can be recorded; wildcardRule picks the series link over the single-program
     * link, and a missing link makes the call do nothing. On success cached view definitions are
     * cleared and the watchable reloaded so the new rule shows; errors go to handleError.
     */
    fun startRecording(watchable: Watchable, wildcardRule: Boolean) {
        val program = watchable as? WatchableTvProgram ?: return
        val href = (if (wildcardRule) program.setWildcardRecording else program.setIndividualRecording)?.href
                ?: return
        disposable.add(PrivirelApplication.getInstance().watchableApi.setRecording(href)
                .subscribe({
                    clearCachedViewDefinitions()
                    updateAll()
                    // The last analytics argument labels the rule: continuous for a series rule,
                    // single otherwise.
                    PrivirelAnalytics.engagement.logContentEngagementAddRecordingRule(
                            AnalyticsHelpers.getScreenName(container, watchable),
                            AnalyticsHelpers.createPrivirelContainer(container),
                            AnalyticsHelpers.createPrivirelContent(watchable),
                            "click",
                            if (wildcardRule) "continuous" else "single")
                }, {
                    Log.e(TAG, "Couldn't start recording", it)
                    handleError(it)
                }))
    }

    /**
     * Refetches play positions for the episodes currently listed and republishes them; waits until
     * an episode list is present.
     */
    fun updateEpisodeBookmarks() {
        disposable.add(episodeWatchablesSubject
                .filter { it.isPresent }
                .firstOrError()
                .flatMap { fetchPlayPositionsForWatchables(it.get()) }
                .subscribe { list -> setEpisodeWatchables(list) })
    }

    /**
     * Candidates are tried in order: default cover, metadata covers, backgrounds and extra images,
     * then the default cover again. The first with an aspect ratio within 0.4 of 16:9 wins,
     * otherwise the last candidate, which is the default cover when the watchable has one.
     * Example: ratios 1.0 then 1.5 differ from 1.78 by 0.78 and 0.28, so the 1.5 image is chosen.
     * Null only when no candidate exists.
     */
    fun getCoverImage(watchable: Watchable?, metadata: Metadata?): Image? {
        if (watchable == null && metadata == null) return null
        val candidates = listOfNotNull(
                listOfNotNull(watchable?.defaultCoverImage),
                metadata?.coverImages,
                metadata?.backgroundImages,
                metadata?.extraImages,
                listOfNotNull(watchable?.defaultCoverImage)
        ).filter { it.isNotEmpty() }.flatten()
        // First image close to 16:9, otherwise the last candidate
        var image: Image? = null
        for (candidate in candidates) {
            image = candidate
            if (abs(candidate.originalAspectRatio - 1.7777778f) < 0.4f) break
        }
        return image
    }

    /**
     * Undoes the registrations made in continueInit and disposes the tracked subscriptions.
     */
    override fun onCleared() {
        super.onCleared()
        disposable.clear()
        PrivirelApplication.getInstance().privirelDownloadManager.removeListener(downloadListener)
        EventBus.getDefault().unregister(purchaseCompletedListener)
    }

    /**
     * Subjects seeded before this call replay into the flows built here, so the chain starts
     * resolving as soon as createDataFlows subscribes.
     */
    private fun continueInit(container: Container?, screenWidth: Int?, theme: ThemeEvaluator?) {
        // Register listeners here
        PrivirelApplication.getInstance().privirelDownloadManager.addListener(downloadListener)
        EventBus.getDefault().register(purchaseCompletedListener)
        createDataFlows()
        this.container = container
        this.theme = theme
        this.screenWidth = screenWidth ?: 1920
        isInitialized = true

    }

    // Resolves each emitted resource into its loaded object
    private fun <T> getObject(observable: Observable<Optional<AsyncResource<T>>>): Observable<Optional<Any>> {
        // switchMap drops the previous resource's observation when a new resource arrives, so only
        // the latest one feeds the loaded subject. An empty Optional becomes one empty value,
        // clearing everything downstream; values are typed Any and cast by each subscriber.
        return observable.switchMap { resource ->
            resource.orElse(null)?.observe()?.map { Optional.ofNullable<Any>(it) }
                    ?: Observable.just(Optional.empty<Any>())
        }
    }

    @SuppressLint("CheckResult")
    private fun createDataFlows(): Boolean {
        // Subscribes every link of the chain at once; the Boolean from addAll is not read by
        // continueInit.
        return disposable.addAll(
                getObject(watchableResourceSubject)
                        .onErrorReturnItem(Optional.empty<Any>())
                        .subscribe {
                            Log.v(TAG, "Got Watchable Resource: $it")
                            val watchable = it.orElse(null) as Watchable?
                            setWatchable(if (watchable?.name != null) watchable else null)
                        },
                watchableSubject.subscribe {
                    Log.v(TAG, "Got watchable $it")
                    val watchable = it.orElse(null)
                    setPurchasablesResource(watchable?.purchasables)
                    setMetadataResource(watchable?.metadata)
                    setSeasonsResource(watchable?.seasons)
                    loadFavoriteStatus(watchable)
                }, getObject(purchasablesResourceSubject).subscribe {
            Log.v(TAG, "Got purchaseable resource $it")
            @Suppress("UNCHECKED_CAST")
            setPurchasables(it.orElse(null) as List<Purchasable>?)
        },
                getObject(metadataResourceSubject).subscribe {
                    Log.v(TAG, "got metadata resource $it")
                    setMetadata(it.orElse(null) as Metadata?)
                },
                metadataSubject.subscribe {
                    Log.v(TAG, "got metadata $it")
                    val metadata = it.orElse(null)
                    setDirectorsResource(metadata?.directors)
                    setCastResource(metadata?.cast)
                },
                Observable.combineLatest(watchableSubject, metadataSubject, BiFunction { watchable: Optional<Watchable>, metadata: Optional<Metadata> ->
                    Optional.ofNullable(getCoverImage(watchable.orElse(null), metadata.orElse(null)))
                }).subscribe {
                    setCoverImage(it.orElse(null))
                }, coverImageSubject.observeOn(AndroidSchedulers.mainThread()).subscribe {
            loadCoverImage(it.orElse(null))
        },
                getObject(directorsResourceSubject).subscribe {
                    Log.v(TAG, "Got directors $it")
                    @Suppress("UNCHECKED_CAST")
                    setDirectors(it.orElse(null) as List<Person>?)
                },
                getObject(castResourceSubject).subscribe {
                    Log.v(TAG, "Got cast $it")
                    @Suppress("UNCHECKED_CAST")
                    setCast(it.orElse(null) as List<Person>?)
                },
                Observable.combineLatest(directorsSubject, castSubject, BiFunction { directors: Optional<List<Person>>, cast: Optional<List<Person>> ->
                    directors to cast
                })
                        .subscribe { result ->
                            Log.v(TAG, "Got combined directors+cast ${result.first} + ${result.second}")
                            // Example: one director and three cast give four persons with the
                            // director first. With nobody on either side null is published, so
                            // persons add no METADATA tab.
                            val newDirectorList = result.first.orElse(emptyList<Person>())
                                    .map { person -> person.setIsDirector(true) }
                            val newCastList = result.second.orElse(emptyList<Person>())
                            val combinedPersonList = newDirectorList + newCastList
                            val notEmptyList = if (combinedPersonList.isEmpty()) null else combinedPersonList
                            setPersons(notEmptyList)
                        },
                getObject(seasonsResourceSubject).subscribe { result ->
                    Log.v(TAG, "Got seasons resource $result")
                    // Seasons without any data count as absent, which also removes the EPISODES
                    // tab.
                    val seasons = result.orElse(null) as Seasons?
                    setSeasons(if (seasons == null || !seasons.hasAnyData()) null else seasons)

                },
                seasonsSubject.switchMap { seasons ->
                    seasons.orElse(null)?.observeItems()?.map { Optional.of(it) }
                            ?: Observable.just(Optional.empty<List<Watchable>>())
                }
                        .subscribe {
                            Log.v(TAG, "Got season watchables $it")
                            // Any arriving season list ends the seasons spinner started by
                            // loadMoreSeasons.
                            setSeasonsLoading(false)
                            setSeasonWatchables(it.orElse(null))
                        },
                Observable.combineLatest(seasonWatchablesSubject, selectedSeasonComparatorSubject, BiFunction { watchables: Optional<List<Watchable>>, selectedSeasonComparator: Optional<Watchable.WatchableContentEqualityComparator> ->
                    // The saved season if it is among the watchables, otherwise the first season
                    watchables.map { seasonWatchables ->
                        val selectedSeason = selectedSeasonComparator.orElse(null)
                        // Example: a saved comparator matching the second season selects it; no
                        // saved choice or no match selects the first season; an empty list yields
                        // empty, which clears the episodes resource.
                        seasonWatchables.firstOrNull { selectedSeason?.contentEquals(it) == true } ?: seasonWatchables.firstOrNull()
                    }
                })
                        .subscribe {
                            Log.v(TAG, "Did select a season from season watchables $it")
                            setSelectedSeason(it.orElse(null))
                        }, selectedSeasonSubject.subscribe {
            Log.v(TAG, "Got selected season $it")
            val selectedSeason = it.orElse(null)
            // Changing the season swaps in that season's episodes resource, restarting the episode
            // flow.
            setEpisodesResource(selectedSeason?.episodes)
        },
                getObject(episodesResourceSubject).subscribe {
                    Log.v(TAG, "Got episodes resource $it")
                    val episodes = it.orElse(null) as Episodes?
                    setEpisodes(if (episodes == null || !episodes.hasAnyData()) null else episodes)
                    // A present resource switches the progress row on even when its episodes are
                    // filtered out as empty; the row goes off when the next episode list arrives.
                    it.ifPresent { setLoading(true) }
                },
                episodesSubject.switchMap { episodes ->
                    episodes.orElse(null)?.observePages()?.map { Optional.of(it) }
                            ?: Observable.just(Optional.empty<Pair<List<Watchable>, List<Watchable>>>())
                }.flatMap {
                    val pair = it.orElse(null)
                    if (pair != null) {
                        val rawEpisodes = pair.first
                        fetchPlayPositionsForWatchables(pair.second)
                                .flatMapObservable { withPositions -> Observable.just(Optional.of(rawEpisodes + withPositions)) }
                    } else {
                        Observable.just(Optional.empty<List<Watchable>>())
                    }
                }.subscribe {
                    Log.v(TAG, "Metadata and playpositions loaded for episodes $it")
                    setLoading(false)
                    setEpisodeWatchables(it.orElse(null))
                },
                downloadListenerSubject.subscribe {
                    // Wraps each content id as an onNext Notification for observeDownloadUpdates.
                    downloadSubject.onNext(Notification.createOnNext(it))
                },
                getObject(versionsResourceSubject).subscribe {
                    val loadedVersions = it.orElse(null) as List<*>?
                    setLoadedVersions(if (loadedVersions.isNullOrEmpty()) null else loadedVersions)
                },
                Observable.combineLatest(watchableSubject,
                        metadataSubject,
                        seasonsSubject,
                        episodeWatchablesSubject,
                        selectedTabSubject,
                        loadingSubject, Function6 { watchable: Optional<Watchable>, metadata: Optional<Metadata>, seasons: Optional<Seasons>, episodes: Optional<List<Watchable>>, mode: Optional<Tab>, loading: Boolean ->
                    getViewHoldersForState(
                            watchable.orElse(null),
                            metadata.orElse(null),
                            seasons.orElse(null),
                            episodes.orElse(null),
                            mode.orElse(null),
                            loading
                    )
                }).subscribe {
                    Log.v(TAG, "Updating viewholders $it")
                    setViewHolders(it)
                },
                Observable.combineLatest(seasonsSubject, metadataSubject, personsSubject, Function3 { seasons: Optional<Seasons>, metadata: Optional<Metadata>, persons: Optional<List<Person>> ->
                    getTabsForState(
                            seasons.orElse(null),
                            metadata.orElse(null),
                            persons.orElse(null)
                    )
                }).subscribe {
                    Log.v(TAG, "Updating tabs $it")
                    setTabs(it)
                }, Observable.combineLatest(tabsSubject,
                selectedTabSubject,
                BiFunction { tabs: List<Tab>, selectedTab: Optional<Tab> ->
                    // Falls back to the first tab when the selection is missing or not available
                    if (selectedTab.isPresent && tabs.contains(selectedTab.get())) Optional.empty<Tab>()
                    else Optional.ofNullable(tabs.firstOrNull())
                })
                .subscribe { it.ifPresent(::setSelectedTab) },
                Observable.combineLatest(viewHolderSubject,
                        episodeWatchablesSubject,
                        selectedTabSubject,
                        personsSubject, Function4 { viewHolders: List<ViewHolderInfo>, episodes: Optional<List<Watchable>>, selectedTab: Optional<Tab>, persons: Optional<List<Person>> ->
                    hasInitialDataLoaded(
                            viewHolders,
                            episodes.orElse(null),
                            selectedTab.orElse(null),
                            persons.orElse(null)
                    )
                }).subscribe {
                    if (it) {
                        informInitialDataHasLoaded()
                    }
                },
                Observable.combineLatest(versionsSubject, versionViewVisibilitySubject, BiFunction { versions: Optional<List<*>>, visibility: VersionsViewVisibility ->
                    versions to visibility
                })
                        .subscribe { (version, isVisible) ->
                            val count = version.orElse(null)?.count()
                            val hasVersions = count != null && count > 0
                            println("VISIBLE: $isVisible")
                            when (isVisible) {
                                VersionsViewVisibility.NOT_SHOWING -> {
                                    if (hasVersions) {
                                        setVersionViewVisibility(VersionsViewVisibility.SHOWING)
                                    }
                                }

                                VersionsViewVisibility.SHOWING -> {
                                    if (!hasVersions) {
                                        setVersionsResource(null)
                                        setVersionViewVisibility(VersionsViewVisibility.NOT_SHOWING)
                                    }
                                }

                                VersionsViewVisibility.SHOULD_STOP_SHOWING -> {
                                    setVersionsResource(null)
                                    setVersionViewVisibility(VersionsViewVisibility.NOT_SHOWING)
                                }
                            }

                        },
                removedRecordingsPipeSubject.subscribe { (reason, source, removedWatchables) ->
                    onRemovedRecordings(reason, source, removedWatchables)
                }

        )
    }

    /**
     * Returns the same list with positions updated in place. Empty lists and signed-out users skip
     * the network. Otherwise one request per source type, e.g. five episodes of two source types
     * make two requests, run one after another by concat; results are flattened and every
     * watchable receives the whole list.
     */
    private fun fetchPlayPositionsForWatchables(watchables: List<Watchable>): Single<List<Watchable>> {
        val hasCredentials = CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()
        if (watchables.isEmpty() || !hasCredentials) {
            return Single.just(watchables)
        }
        // One request per source type
        val requests = watchables.groupBy { it.sourceType }.map { (sourceType, group) ->
            PrivirelApplication.getInstance().userPrefsApi.getPlaypositions(group.map { it.id }, sourceType).toList().toObservable()
        }
        return Observable.concat(requests).toList()
                .map { playPositions -> playPositions.flatten() }
                .map { playPositions -> watchables.onEach { it.updatePlayPosition(playPositions) } }
    }

    /**
     * EPISODES appears only with seasons; METADATA when persons exist or metadata lists audio
     * tracks or subtitle languages. EPISODES comes first, so the fallback selects it when both
     * exist.
     */
    private fun getTabsForState(seasons: Seasons?, metadata: Metadata?, persons: List<Person>?): List<Tab> {
        return listOfNotNull(
                if (seasons == null) null else Tab.EPISODES,
                if (!Utility.isEmpty(persons) || metadata != null
                        && (!Utility.isEmpty(metadata.audioTracks) || !Utility.isEmpty(metadata.subtitleLanguages))) Tab.METADATA else null
        )
    }

    /**
     * Row order is DETAILS, TABS, the selected tab's content, then PROGRESS while loading.
     * Example: EPISODES tab with seasons, three episodes and loading gives DETAILS, TABS, SEASONS,
     * three EPISODE rows and PROGRESS, seven rows. No watchable gives no rows.
     */
    private fun getViewHoldersForState(watchable: Watchable?, metadata: Metadata?, seasons: Seasons?,
                                       episodes: List<Watchable>?, tab: Tab?, loading: Boolean?): List<ViewHolderInfo> {
        val viewHolders = mutableListOf<ViewHolderInfo>()
        if (watchable == null) {
            return emptyList()
        }
        viewHolders.add(ViewHolderInfo(ViewHolderInfo.Type.DETAILS, watchable.id))
        viewHolders.add(ViewHolderInfo(ViewHolderInfo.Type.TABS, null))
        if (tab == Tab.METADATA) {
            // The extra string becomes part of the row id, so changed metadata or seasons produce
            // a different id.
            viewHolders.add(ViewHolderInfo(ViewHolderInfo.Type.METADATA, metadata?.toString()))
        } else if (tab == Tab.EPISODES) {
            if (seasons != null) {
                viewHolders.add(ViewHolderInfo(ViewHolderInfo.Type.SEASONS, seasons.toString()))
            }
            episodes?.forEach { episode ->
                viewHolders.add(ViewHolderInfo(ViewHolderInfo.Type.EPISODE, episode.id, episode))
            }
        }
        if (loading == true) {
            viewHolders.add(ViewHolderInfo(ViewHolderInfo.Type.PROGRESS, null))
        }
        return viewHolders
    }

    private fun hasInitialDataLoaded(viewHolders: List<ViewHolderInfo>, episodes: List<Watchable>?, tab: Tab?,
                                     persons: List<Person>?): Boolean {
        return when (tab) {
            null -> true
            Tab.METADATA -> persons == null || viewHolders.any { it.type == ViewHolderInfo.Type.METADATA }
            Tab.EPISODES -> episodes == null || viewHolders.any { it.type == ViewHolderInfo.Type.EPISODE }
        }
    }

    /**
     * Completing makes later calls ignored and lets late observers receive the replayed signal
     * followed by completion.
     */
    private fun informInitialDataHasLoaded() {
        initialDataHasLoadedSubject.onNext(Unit)
        initialDataHasLoadedSubject.onComplete()
    }

    private fun loadCoverImage(image: Image?) {
        // Requests an image as wide as the screen, height 0 letting the aspect ratio decide;
        // onlyScaleDown leaves smaller images at their size. Without a scaled image only the
        // placeholder is loaded, which still reaches coverListener.
        val scalerImage = image?.getScalerImage(screenWidth, 0)
        (if (scalerImage == null) Picasso.get().load(R.drawable.program_details_placeholder)
        else Picasso.get().load(scalerImage).placeholder(R.drawable.program_details_placeholder)
                .resize(screenWidth, 0).onlyScaleDown()).into(coverListener)
    }

    /**
     * Only signed-in users with a non-program watchable that supports the button get a status:
     * completion means favorite and an error means not favorite. Every other case publishes empty,
     * which also keeps toggleFavorite waiting.
     */
    private fun loadFavoriteStatus(watchable: Watchable?) {
        if (CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()
                && watchable !is WatchableTvProgram && watchable != null && watchable.supportFavouriteButton()) {
            disposable.add(PrivirelApplication.getInstance().userPrefsApi
                    .getFavoriteStatus(watchable.id.toString(), watchable.sourceType)
                    .doOnComplete { setFavoriteStatus(true) }
                    .doOnError { setFavoriteStatus(false) }
                    .onErrorComplete()
                    .subscribe())
            return
        }
        setFavoriteStatus(null)
    }

    /**
     * The analytics event is sent when the Completable is built, before the request runs;
     * favoriteSubject changes only after success. removeFavorite mirrors this.
     */
    private fun setFavorite(watchable: Watchable): Completable {
        AnalyticsHelpers.sendFavoriteAnalytics(true, AnalyticsHelpers.getScreenName(container, watchable), container,
                watchable)
        return PrivirelApplication.getInstance().userPrefsApi
                .setFavorite(watchable.id, watchable.sourceType)
                .doOnComplete { setFavoriteStatus(true) }
    }

    private fun removeFavorite(watchable: Watchable): Completable {
        AnalyticsHelpers.sendFavoriteAnalytics(false, AnalyticsHelpers.getScreenName(container, watchable), container,
                watchable)
        return PrivirelApplication.getInstance().userPrefsApi
                .removeFavorite(watchable.id, watchable.sourceType)
                .doOnComplete { setFavoriteStatus(false) }
    }

    /**
     * Only HTTP errors show a popup. The messages already_ended and already_exists and status 507
     * pick specific texts under the add-failed title; other HTTP errors show the generic request
     * error, and non-HTTP errors show nothing.
     */
    private fun handleError(e: Throwable) {
        val errorMessage = RetrofitUtil.getErrorMessage(e)
        if (e is HttpException) {
            val text = when {
                errorMessage == "already_ended" -> R.string.error_program_has_already_ended
                errorMessage == "already_exists" -> R.string.error_popup_timer_already_exists
                e.code() == 507 -> R.string.error_popup_quota_exceeded
                else -> {
                    ErrorPopup.showErrorPopup(R.string.err_req_title, R.string.err_req_text)
                    return
                }
            }
            ErrorPopup.showErrorPopup(R.string.error_popup_timer_add_failed, text)
        }
    }

    private fun clearCachedViewDefinitions() {
        PrivirelApplication.getInstance().viewDefinitionManager.clear()
    }

    /**
     * Reloads everything by building a fresh resource from the current watchable's self link,
     * which the chain then spreads to all parts; without a watchable or link nothing happens.
     */
    private fun updateAll() {
        disposable.add(watchableSubject
                .firstOrError()
                .subscribe({
                    it.orElse(null)?.self?.href?.let { href ->
                        setWatchableResource(WatchableAsyncResource.createForLink(href))
                    }
                }, { }))
    }

    /**
     * forceRefresh returns a resource that is pushed back into the subject so the chain reads the
     * episodes again; updateSeasons and updateVersions follow the same pattern.
     */
    private fun updateEpisodes() {
        disposable.add(episodesResourceSubject
                .firstOrError()
                .subscribe({
                    it.orElse(null)?.forceRefresh()?.let { resource -> setEpisodesResource(resource) }
                }, { }))
    }

    private fun updateSeasons() {
        disposable.add(seasonsResourceSubject
                .firstOrError()
                .subscribe({
                    it.orElse(null)?.forceRefresh()?.let { resource -> setSeasonsResource(resource) }
                }, { }))
    }

    private fun updateVersions() {
        disposable.add(versionsResourceSubject
                .firstOrError()
                .subscribe({
                    it.orElse(null)?.forceRefresh()?.let { resource -> setVersionsResource(resource) }
                }, { }))
    }

    @SuppressLint("CheckResult")
    private fun deleteRecordings(source: RemovalSource, watchables: List<Watchable>) {
        val deleteHRefs = watchables.mapNotNull {
            (it as? WatchableTvProgram)?.deleteRecordedProgram?.href
        }
        if (deleteHRefs.isEmpty()) {
            return
        }

        val deleteCompletables = deleteHRefs.map {
            PrivirelApplication.getInstance().watchableApi.deleteRecording(it).subscribeOn(Schedulers.io())
        }

        Completable.concat(deleteCompletables)
                .doOnComplete {
                    // Analytics names only the first watchable even when several versions are
                    // deleted.
                    PrivirelAnalytics.engagement.logContentEngagementDeleteRecording("program-details",
                            AnalyticsHelpers.createPrivirelContainer(container),
                            AnalyticsHelpers.createPrivirelContent(watchables.firstOrNull()),
                            "click")
                }
                .also { doRemoveRecordings(RemoveReason.DELETE, source, it, watchables) }
    }


    @SuppressLint("CheckResult")
    private fun askCancelSeriesPermission(context: Context, source: RemovalSource, watchable: Watchable, href: String) {
        // Ask/inform user this is a series timer
        ConfirmationDialog.Builder(context)
                .setTitle(R.string.rec_remove_rule_dialog_title)
                .setText(R.string.rec_remove_rule_dialog_text)
                .setOkButtonText(R.string.resume_dialog_positive_button)
                .setCancelButtonText(R.string.resume_dialog_negative_button)
                .setData(href)
                .setListener(object : ConfirmationDialog.ConfirmationDialogListener<String> {
                    override fun onUserConfirmed(data: String) {
                        doCancelRecording(source, watchable, data, "continuous")
                    }

                    override fun onUserCanceled() {
                        // Do nothing
                    }
                })
                .build()
                .show()
    }


    /**
     * A series link takes precedence and asks for confirmation; an individual link is cancelled at
     * once; with neither nothing happens.
     */
    private fun cancelRecording(source: RemovalSource, watchable: Watchable, context: Context) {
        // Cancel the program with options
        // Is this a series recording?
        val cancelWildcardRecording = (watchable as? WatchableTvProgram)?.cancelWildcardRecording?.href
        val cancelIndividualRecording = (watchable as? WatchableTvProgram)?.cancelIndividualRecording?.href

        if (cancelWildcardRecording != null) {
            askCancelSeriesPermission(context, source, watchable, cancelWildcardRecording)
        } else if (cancelIndividualRecording != null) {
            doCancelRecording(source, watchable, cancelIndividualRecording, "single")
        }
    }

    /**
     * Builds the cancel Completable with analytics attached on completion; doRemoveRecordings
     * subscribes to it.
     */
    private fun doCancelRecording(source: RemovalSource, watchable: Watchable, href: String, analyticsLabel: String) {
        PrivirelApplication.getInstance().watchableApi.cancelRecording(href)
                .subscribeOn(Schedulers.io())
                .doOnComplete {
                    PrivirelAnalytics.engagement
                            .logContentEngagementCancelRecordingRule(AnalyticsHelpers.getScreenName(container, watchable), AnalyticsHelpers.createPrivirelContainer(container), AnalyticsHelpers.createPrivirelContent(watchable), "click", analyticsLabel)
                }
                .also { doRemoveRecordings(RemoveReason.CANCEL, source, it, listOf(watchable)) }
    }

    @SuppressLint("CheckResult")
    private fun doRemoveRecordings(reason: RemoveReason, source: RemovalSource, completable: Completable, watchables: List<Watchable>) {
        disposable.add(completable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    clearCachedViewDefinitions()
                    setRemovedRecordings(reason, source, watchables.map { it.numericId })
                }, {
                    Log.e(TAG, "Recording version could not be deleted", it)
                    handleError(it)
                }))
    }


    private fun setWatchable(watchable: Watchable?) {
        watchableSubject.onNext(Optional.ofNullable(watchable))
    }

    private fun setMetadata(metadata: Metadata?) {
        metadataSubject.onNext(Optional.ofNullable(metadata))
    }

    private fun setDirectors(persons: List<Person>?) {
        directorsSubject.onNext(Optional.ofNullable(persons))
    }

    private fun setCast(cast: List<Person>?) {
        castSubject.onNext(Optional.ofNullable(cast))
    }

    private fun setPersons(persons: List<Person>?) {
        personsSubject.onNext(Optional.ofNullable(persons))
    }

    private fun setPurchasables(purchasables: List<Purchasable>?) {
        purchasableSubject.onNext(Optional.ofNullable(purchasables))
    }

    private fun setFavoriteStatus(isFavorite: Boolean?) {
        favoriteSubject.onNext(Optional.ofNullable(isFavorite))
    }

    private fun setDescriptionTruncated(key: String?, truncated: Boolean) {
        // The map is updated before it is saved and the change emitted, so a later
        // observeDescriptionTruncation starts from the new value.
        descriptionTruncatedMap[key] = truncated
        savedStateHandle.set("state_description_truncations", descriptionTruncatedMap)
        descriptionTruncatedSubject.onNext(key to truncated)
    }

    private fun setSeasons(seasons: Seasons?) {
        seasonsSubject.onNext(Optional.ofNullable(seasons))
    }

    private fun setEpisodes(episodes: Episodes?) {
        episodesSubject.onNext(Optional.ofNullable(episodes))
    }

    private fun setLoading(isLoading: Boolean) {
        this.loadingSubject.onNext(isLoading)
    }

    private fun setSeasonsLoading(isLoading: Boolean) {
        seasonsLoadingSubject.onNext(isLoading)
    }

    private fun setViewHolders(viewholders: List<ViewHolderInfo>) {
        viewHolderSubject.onNext(viewholders)
    }

    private fun setTabs(tabs: List<Tab>) {
        tabsSubject.onNext(tabs)
    }

    private fun setSelectedTab(tab: Tab?) {
        // Saved under state_mode so the tab survives recreation.
        savedStateHandle["state_mode"] = tab
        selectedTabSubject.onNext(Optional.ofNullable(tab))
    }

    private fun setLoadedVersions(versions: List<*>?) {
        versionsSubject.onNext(Optional.ofNullable(versions))
    }

    private fun setVersionViewVisibility(isVisible: VersionsViewVisibility) {
        versionViewVisibilitySubject.onNext(isVisible)
    }

    private fun setSelectedSeason(season: Watchable?) {
        selectedSeasonSubject.onNext(Optional.ofNullable(season))
    }

    private fun setHighlightedEpisode(episode: HighlightedEpisode?) {
        savedStateHandle.set("state_highlighted_episode", episode)
        highlightedEpisodeSubject.onNext(Optional.ofNullable(episode))
    }

    private fun setEpisodeWatchables(episodeWatchables: List<Watchable>?) {
        episodeWatchablesSubject.onNext(Optional.ofNullable(episodeWatchables))
    }

    private fun setRemovedRecordings(reason: RemoveReason, source: RemovalSource, recordings: List<Long>) {
        removedRecordingsPipeSubject.onNext(Triple(reason, source, recordings))
    }

    private fun onRemovedRecordings(reason: RemoveReason, source: RemovalSource, recordings: List<Long>) {
        // Picks the subject that will carry the refreshed data and subscribes before the refresh
        // is triggered: skip(1) drops the value replayed on subscription, so the next value is the
        // refreshed one. Subscribing after the refresh would instead wait for a later change. The
        // deleted or cancelled ids are then announced.
        val subject: Observable<*> = when (source) {
            RemovalSource.VERSION_VIEW -> versionsSubject
            RemovalSource.EPISODE_LIST -> episodesSubject
            RemovalSource.SEASON_LIST -> seasonsSubject
            RemovalSource.ROOT_WATCHABLE -> watchableSubject
        }

        // Inform once the refreshed data has arrived
        subject.cast(Optional::class.java).skip(1).firstOrError()
                .onErrorReturnItem(Optional.empty<Any>())
                .subscribe { _ ->
                    when (reason) {
                        RemoveReason.DELETE -> setInformDeletedRecordings(source, recordings)
                        RemoveReason.CANCEL -> setInformCancelledRecordings(recordings)
                    }
                }

        when (source) {
            RemovalSource.EPISODE_LIST -> updateEpisodes()
            RemovalSource.SEASON_LIST -> updateSeasons()
            RemovalSource.VERSION_VIEW -> updateVersions()
            // Deleting the root watchable's recording posts LAST_RECORDING_DELETED rather than
            // reloading, so the waiter above fires only if the watchable emits again; cancelling
            // reloads the watchable.
            RemovalSource.ROOT_WATCHABLE -> when (reason) {
                RemoveReason.DELETE -> postActivityFinish(ActivityFinishReason.LAST_RECORDING_DELETED, recordings)
                RemoveReason.CANCEL -> updateAll()
            }
        }
    }

    private fun setInformDeletedRecordings(source: RemovalSource, recordings: List<Long>) {
        informRecordingsDeletedSubject
                .onNext(source to recordings)
    }

    private fun setInformRestoredRecordings(recordings: List<Long>) {
        informRecordingsRestoredSubject
                .onNext(recordings)
    }

    private fun setInformCancelledRecordings(recordings: List<Long>) {
        informRecordingsCancelledSubject
                .onNext(recordings)
    }

    private fun postActivityFinish(reason: ActivityFinishReason, recordings: List<Long>?) {
        postActivityFinishSubject
                .onNext(reason to Optional.ofNullable(recordings))
    }

    private fun setSeasonWatchables(watchables: List<Watchable>?) {
        seasonWatchablesSubject.onNext(Optional.ofNullable(watchables))
    }

    /**
     * Runs once; later calls return at once. Action buttons and the watchable resource are pushed
     * before continueInit builds the flows, and the behavior subjects replay them.
     */
    fun initialize(blockDefinition: WatchableInformationBlock,
                   container: Container?,
                   screenWidth: Int?,
                   theme: ThemeEvaluator?) {
        if (isInitialized) return
        setActionButtons(blockDefinition.actionButtons)
        setWatchableResource(blockDefinition.watchable)
        continueInit(container, screenWidth, theme)
    }

    private fun setActionButtons(buttons: List<Action>?) {
        actionButtonSubject.onNext(Optional.ofNullable(buttons))
    }

    private fun setWatchableResource(watchable: AsyncResource<Watchable>?) {
        watchableResourceSubject.onNext(Optional.ofNullable(watchable))
    }

    private fun setMetadataResource(metadata: AsyncResource<Metadata>?) {
        metadataResourceSubject.onNext(Optional.ofNullable(metadata))
    }

    private fun setSeasonsResource(seasons: AsyncResource<Seasons>?) {
        seasonsResourceSubject.onNext(Optional.ofNullable(seasons))
    }

    private fun setEpisodesResource(episodes: AsyncResource<Episodes>?) {
        episodesResourceSubject.onNext(Optional.ofNullable(episodes))
    }

    private fun setCoverImage(image: Image?) {
        coverImageSubject.onNext(Optional.ofNullable(image))
    }

    /**
     * Both null publishes empty; otherwise a pair where one side may be null, such as no bitmap
     * with a placeholder while loading.
     */
    private fun setCover(bitmap: Bitmap? = null, drawable: Drawable? = null) {
        if (bitmap == null && drawable == null) {
            coverSubject.onNext(Optional.empty())
        } else coverSubject.onNext(Optional.of(bitmap to drawable))
    }

    private fun setCastResource(cast: AsyncResource<List<Person>>?) {
        castResourceSubject.onNext(Optional.ofNullable(cast))
    }

    private fun setDirectorsResource(directors: AsyncResource<List<Person>>?) {
        directorsResourceSubject.onNext(Optional.ofNullable(directors))
    }

    private fun setPurchasablesResource(purchasables: AsyncResource<List<Purchasable>>?) {
        purchasablesResourceSubject.onNext(Optional.ofNullable(purchasables))
    }

    private fun setVersionsResource(versions: AsyncResource<List<Watchable>>?) {
        versionsResourceSubject.onNext(Optional.ofNullable(versions))
    }

    private fun setSelectedSeasonComparator(EqualityComparator: Watchable.WatchableContentEqualityComparator) {
        // Saved so the season choice survives recreation.
        savedStateHandle["state_selected_season"] = EqualityComparator
        selectedSeasonComparatorSubject.onNext(Optional.ofNullable(EqualityComparator))
    }


    /**
     * Restores the ids from the recycle bin, refreshes the matching source and announces the
     * restore at once, without waiting for refreshed data as removals do. Failures are only
     * logged.
     */
    fun restoreRecordings(source: RemovalSource, list: List<Long>) {
        val restApi = PrivirelApplication.getInstance().restAPI
        restApi.restoreRecordingsFromRecycleBin(list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when (source) {
                        RemovalSource.VERSION_VIEW -> updateVersions()
                        RemovalSource.EPISODE_LIST -> updateEpisodes()
                        RemovalSource.SEASON_LIST -> updateSeasons()
                        RemovalSource.ROOT_WATCHABLE -> updateAll()
                    }
                    setInformRestoredRecordings(list)
                }, { error ->
                    Log.e(TAG, "Restoring recordings failed: $list", error)
                })
    }

    /**
     * These entry points fix the removal source, which decides what is refreshed and announced
     * afterwards.
     */
    fun cancelMovieRecording(watchable: Watchable, context: Context) {
        cancelRecording(RemovalSource.ROOT_WATCHABLE, watchable, context)
    }

    fun cancelEpisodeRecording(watchable: Watchable, context: Context) {
        cancelRecording(RemovalSource.EPISODE_LIST, watchable, context)
    }

    fun deleteEpisodeRecording(watchable: Watchable) {
        deleteRecordings(RemovalSource.EPISODE_LIST, listOf(watchable))
    }

    fun deleteMovieRecording(watchable: Watchable) {
        deleteRecordings(RemovalSource.ROOT_WATCHABLE, listOf(watchable))
    }

    fun deleteRecordingVersions(watchables: List<Watchable>) {
        deleteRecordings(RemovalSource.VERSION_VIEW, watchables)
    }

    /**
     * Picks which announcement follows a removal.
     */
    enum class RemoveReason { CANCEL, DELETE }

    /**
     * Picks which subject is watched for refreshed data and which resource is reloaded.
     */
    enum class RemovalSource { VERSION_VIEW, EPISODE_LIST, SEASON_LIST, ROOT_WATCHABLE }

    /**
     * textRes is the string resource used as the tab label.
     */
    enum class Tab(@StringRes val textRes: Int) {
        EPISODES(R.string.vod_episodes),
        METADATA(R.string.vod_info)
    }

    enum class VersionsViewVisibility {
        NOT_SHOWING, SHOWING, SHOULD_STOP_SHOWING
    }

    /**
     * onRemovedRecordings posts LAST_RECORDING_DELETED after the root watchable's recording is
     * deleted.
     */
    enum class ActivityFinishReason {
        LAST_RECORDING_CANCELLED,
        LAST_RECORDING_DELETED
    }

    /**
     * Serializable so it can be stored in the SavedStateHandle; equality covers both the episode
     * comparator and the animation flag.
     */
    class HighlightedEpisode(
            val episode: Watchable.WatchableContentEqualityComparator,
            val hasRunAnimation: Boolean
    ) : Serializable {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HighlightedEpisode) return false

            if (episode != other.episode) return false
            if (hasRunAnimation != other.hasRunAnimation) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines both fields with the usual multiplier of 31, matching equals.
            var result = episode.hashCode()
            result = 31 * result + hasRunAnimation.hashCode()
            return result
        }

        override fun toString(): String {
            return "HighlightedEpisode(episode=$episode, hasRunAnimation=$hasRunAnimation)"
        }
    }

    /**
     * One row of the details list: its type, an extra string used in the id, and the episode for
     * EPISODE rows.
     */
    class ViewHolderInfo(
            val type: Type,
            val extra: String?,
            val data: Watchable? = null
    ) : Identifiable {
        enum class Type {
            DETAILS,
            TABS,
            METADATA,
            SEASONS,
            EPISODE,
            PROGRESS
        }

        /**
         * Lets callers destructure a row as val (type) = info.
         */
        operator fun component1() = type

        /**
         * Example: an EPISODE row with extra 42 has id EPISODE42; a TABS row with null extra has
         * id TABSnull.
         */
        override fun getId() = "$type$extra"

        /**
         * Compares all three fields while getId uses only two, so a row can keep its id yet differ
         * in content.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ViewHolderInfo) return false

            if (type != other.type) return false
            if (extra != other.extra) return false
            if (data != other.data) return false

            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + (extra?.hashCode() ?: 0)
            result = 31 * result + (data?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ViewHolderInfo(type=$type, extra=$extra, data=$data)"
        }
    }

    companion object {
        /**
         * Log tag for this model's messages.
         */
        internal val TAG = WatchableDetailsModel::class.java.simpleName
    }
}
