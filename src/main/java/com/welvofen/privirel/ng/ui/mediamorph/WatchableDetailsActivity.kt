/*
 * Shows the details screen for a watchable item. It reads the watchable, analytics container and
 * theme from the launch extras and loads the matching season and episode in the background. It
 * then places a BlockFragment built from those values into the layout's container. In onCreate it
 * subscribes to WatchableDetailsModel streams and turns their events into activity results,
 * versions-view fragment transactions or snackbars. A back press first closes an open versions
 * view through the model. When the extras also hold a purchasable, it starts PurchaseActivity
 * after the fragment is placed and again on every new intent.
 */
package com.welvofen.privirel.ng.ui.mediamorph

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManagerUtil
import com.welvofen.privirel.ng.ui.OnBackPressedListener
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel
import com.welvofen.privirel.ng.ui.model.model.WatchablePurchaseModelInitParams
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity
import com.welvofen.privirel.ui.BaseActivity
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.android.material.snackbar.Snackbar
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import retrofit2.HttpException
import privirel.model.Utility
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.ThemeDefinition
import privirel.ng.mediamorph.data.Watchable
import privirel.ng.mediamorph.data.WatchableTvProgram

class WatchableDetailsActivity : BaseActivity(), OnBackPressedListener {
    /**
     * Holds every subscription made in onCreate; onDestroy clears it, which disposes them all.
     */
    private var disposable = CompositeDisposable()

    private val model: WatchableDetailsModel by viewModels()

    /**
     * Returns a Single of the configured fragment. With no view URL, the error Single is built and
     * logged right away, at call time rather than when someone subscribes.
     */
    private fun createFragment(bundle: Bundle?) =
        getViewUrlFromExtras(bundle)?.let { viewUrl ->
            val watchable = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and up use the typed getter; older versions use the deprecated untyped
                // one, where the safe cast turns a value of the wrong type into null.
                bundle?.getSerializable(BUNDLE_KEY_WATCHABLE, Watchable::class.java)
            } else {
                bundle?.getSerializable(BUNDLE_KEY_WATCHABLE) as? Watchable
            }
            val container = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle?.getSerializable(BUNDLE_KEY_ANALYTICS_CONTAINER, Container::class.java)
            } else {
                bundle?.getSerializable(BUNDLE_KEY_ANALYTICS_CONTAINER) as? Container
            }
            val themeDefinition = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle?.getParcelable("themeDefinition", ThemeDefinition::class.java)
            } else {
                bundle?.getParcelable("themeDefinition") as? ThemeDefinition
            }
            // Placeholder for a missing season or episode; compared against when building the arguments
            val emptyWatchable = Watchable()
            // Picks the season and episode sources by type. A "season" is its own season and has
            // no episode. An "episode" uses its season Single, or the placeholder when that is
            // null. Any other type, or no watchable, gets two placeholders.
            var (s, e) = when (watchable?.type) {
                "season" ->
                    Pair(Single.just(watchable), Single.just(emptyWatchable))

                "episode" ->
                    Pair(watchable.season ?: Single.just(emptyWatchable), Single.just(watchable))

                else ->
                    Pair(Single.just(emptyWatchable), Single.just(emptyWatchable))
            }
            // Only a 404 HttpException for a WatchableTvProgram is retried, through the recordings
            // season lookup keyed by series id and the start time formatted as year-month; any
            // other error is passed on unchanged.
            s = s.onErrorResumeNext {
                if (it is HttpException && it.code() == 404 && watchable is WatchableTvProgram) {
                    Utility.Log.e(TAG, "Could not get season from ${watchable.season?.link?.href}, trying again...")
                    PrivirelApplication.getInstance().getWatchableApi()
                        .getRecordingsSeasonWatchable(watchable.seriesData?.seriesId, seasonNameFormat.format(watchable.startTimeUTC))
                } else {
                    Single.error(it)
                }
            }
            // zipWith waits for both sources. Any failure is logged and swapped for a pair of
            // placeholders, so the fragment is still built, just without a preselected season or
            // episode.
            s.zipWith(e) { first, second ->
                Pair(first, second)
            }
                .doOnError {
                    Utility.Log.e(TAG, "Could not load season/episode data", it)
                }
                .onErrorReturnItem(Pair(emptyWatchable, emptyWatchable))
                .map { (s, e) ->
                    Bundle().apply {
                        putBoolean("retainInCache", true)
                        putString("view", viewUrl)
                        putParcelable("themeDefinition", themeDefinition)
                        putSerializable(BUNDLE_KEY_ANALYTICS_CONTAINER, container)
                        // The != check uses Watchable equality against the placeholder, so a
                        // loaded value equal to an empty Watchable adds no selection key.
                        if (s != emptyWatchable) {
                            putSerializable("selectSeason", s.contentEqualityComparator)
                        }
                        if (e != emptyWatchable) {
                            putSerializable("selectEpisode", e.contentEqualityComparator)
                        }
                    }
                }
                .map {
                    BlockFragment().apply {
                        arguments = it
                    }
                }
        } ?: Single.error<BlockFragment>(Throwable("missing view url")).also {
            Utility.Log.e(TAG, "onCreate: missing view url")
        }

    /**
     * Takes the view URL from the watchable's view definition link, or falls back to the default
     * details URL for it. If there is no watchable, or that chain yields null, it uses the
     * "view_key" string extra.
     */
    private fun getViewUrlFromExtras(bundle: Bundle?) =
        (@Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle?.getSerializable(BUNDLE_KEY_WATCHABLE, Watchable::class.java)
        } else {
            bundle?.getSerializable(BUNDLE_KEY_WATCHABLE) as? Watchable
        })
            ?.run { viewDefinition?.link?.href ?: ViewDefinitionManagerUtil.getDefaultDetailsViewUrlForWatchable(this) }
            ?: bundle?.getString("view_key")

    private fun onRecordingsDeleted(source: WatchableDetailsModel.RemovalSource, ids: List<Long>) {
        // The undo action sends the same source and ids back to the model to restore the removed
        // recordings.
        Snackbar.make(findViewById(android.R.id.content)!!, R.string.rec_removed_snackbar_text, Snackbar.LENGTH_LONG)
            .setAction(R.string.rec_removed_undo_snackbar_action_text) {
                model.restoreRecordings(source, ids)
            }.show()
    }

    private fun onRecordingsRestored(ids: List<Long>) {
        Snackbar.make(findViewById(android.R.id.content)!!, R.string.rec_restored_text, Snackbar.LENGTH_LONG).show()
    }

    private fun onRecordingsCancelled(ids: List<Long>) {
        Snackbar.make(findViewById(android.R.id.content)!!, R.string.rec_canceled_text, Snackbar.LENGTH_LONG).show()
    }

    private fun showRecordingVersionsView() {
        // Keeps a second versions view from being added while one is already attached.
        if (supportFragmentManager.findFragmentByTag(VERSIONS_FRAGMENT_TAG)?.isAdded == true) {
            return
        }

        // Larger screens show the versions view as a dialog. Small screens swap it into the main
        // container on the back stack, so popping that entry brings the details fragment back.
        if (!resources.getBoolean(R.bool.small_screen)) {
            RecordingVersionsDialog().show(supportFragmentManager, VERSIONS_FRAGMENT_TAG)
        } else {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.fragment_container, RecordingVersionsDialog(), VERSIONS_FRAGMENT_TAG)
                .addToBackStack(VERSIONS_FRAGMENT_TAG)
                .commit()
        }
    }

    private fun hideRecordingVersionsView() {
        val dialog = supportFragmentManager.findFragmentByTag(VERSIONS_FRAGMENT_TAG) as? RecordingVersionsDialog
        // A dialog that exists but isn't added yet is left alone
        if (dialog != null && !dialog.isAdded) {
            return
        }
        // With an empty back stack the view can only be the dialog, so it is dismissed; otherwise
        // the top back-stack entry, the small-screen versions view, is popped.
        if (supportFragmentManager.backStackEntryCount == 0) {
            dialog?.dismiss()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun displayHomeAsUp(display: Boolean) {
        // No-op
    }

    override fun onBackPressed(fromUserAction: Boolean): Boolean {
        // When the versions view is attached, the model is asked to hide it and the press is
        // consumed. Otherwise false leaves the press to the default handling.
        return supportFragmentManager.findFragmentByTag(VERSIONS_FRAGMENT_TAG)?.takeIf { it.isAdded }?.let {
            model.hideVersionsView()
            true
        } ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.generic_fragment_container)
        // These subscriptions are made before the early return below, so they are also active when
        // the activity is recreated with its fragment already in place.
        disposable.addAll(
            model.observePostActivityFinish().subscribe { (reason, ids) ->
                when(reason) {
                    // Result code 4 marks a cancelled last recording. Code 3 marks a deleted one
                    // and carries the ids as a long array, or null when the Optional is empty; the
                    // activity finishes after either.
                    WatchableDetailsModel.ActivityFinishReason.LAST_RECORDING_CANCELLED -> setResult(4)
                    WatchableDetailsModel.ActivityFinishReason.LAST_RECORDING_DELETED -> {
                        setResult(3, Intent().apply {
                            putExtra("recording_ids", ids.orElse(null)?.toLongArray())
                        })
                    }
                }
                finish()
            },
            model.observeVersionsViewVisibility().subscribe { visibility ->
                when(visibility) {
                    WatchableDetailsModel.VersionsViewVisibility.SHOWING -> showRecordingVersionsView()
                    // Any other visibility value is ignored.
                    WatchableDetailsModel.VersionsViewVisibility.NOT_SHOWING -> hideRecordingVersionsView()
                    else -> { }
                }
            },
            model.observeRecordingsDeleted().subscribe { (source, ids) ->
                onRecordingsDeleted(source, ids)
            },
            model.observeRecordingsRestored().subscribe { ids ->
                onRecordingsRestored(ids)
            },
            model.observeRecordingsCancelled().subscribe { ids ->
                onRecordingsCancelled(ids)
            }
        )

        setOnBackPressedListener(this)

        val fragmentManager = supportFragmentManager

        // A fragment already tagged here, for example one restored after recreation, is not
        // rebuilt, and the purchase check is skipped too.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return
        }

        disposable.add(
            createFragment(intent.extras).subscribe({ fragment ->
                fragmentManager.beginTransaction().also { ta ->
                    ta.replace(R.id.fragment_container, fragment, TAG)
                    // The commit follows asynchronous loading and may run after state is saved,
                    // which a plain commit would reject.
                    ta.commitAllowingStateLoss()
                }
                // Runs only after the fragment is placed; if creation fails, no purchase flow
                // starts.
                checkForPurchasable(intent.extras)
            }, {
                Utility.Log.e(TAG, "Could not create fragment", it)
            })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
        // The cart is reset only when the activity is really finishing, not when it is destroyed
        // to be recreated.
        if (isFinishing) PrivirelApplication.getInstance().cartManager.reset()
        setOnBackPressedListener(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent only re-checks for a purchasable; the details fragment keeps its original
        // content.
        checkForPurchasable(intent.extras)
    }

    private fun checkForPurchasable(bundle: Bundle?) {
        bundle?.run {
            val watchable = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getSerializable(BUNDLE_KEY_WATCHABLE, Watchable::class.java)
            } else {
                getSerializable(BUNDLE_KEY_WATCHABLE) as? Watchable
            }
            val purchasable = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getSerializable(BUNDLE_KEY_PURCHASABLE, Purchasable::class.java)
            } else {
                getSerializable(BUNDLE_KEY_PURCHASABLE) as? Purchasable
            }
            val container = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getSerializable(BUNDLE_KEY_ANALYTICS_CONTAINER, Container::class.java)
            } else {
                getSerializable(BUNDLE_KEY_ANALYTICS_CONTAINER) as? Container
            }
            // Both extras are needed, but the purchasable only serves as a trigger; the purchase
            // params come from the watchable and the analytics container.
            if (watchable != null && purchasable != null) {
                startActivity(Intent(this@WatchableDetailsActivity, PurchaseActivity::class.java).apply {
                    putExtra(
                        "params",
                        WatchablePurchaseModelInitParams(
                            watchable.self.href,
                            listOf(),
                            AnalyticsHelpers.createProductProperties(watchable),
                            AnalyticsHelpers.getDimensions(watchable, container),
                            null,
                            null,
                        ),
                    )
                })
            }
        }
    }

    companion object {
        private val TAG = WatchableDetailsActivity::class.java.simpleName
        /**
         * Year-month pattern that builds the season name for the recordings retry above.
         */
        private val seasonNameFormat = SimpleDateFormat("yyyy-MM")
        private const val BUNDLE_KEY_WATCHABLE = "watchable_key"
        private const val BUNDLE_KEY_PURCHASABLE = "purchasable_key"
        private const val BUNDLE_KEY_ANALYTICS_CONTAINER = "container_key"
        private const val VERSIONS_FRAGMENT_TAG = "versions_fragment"
    }
}
