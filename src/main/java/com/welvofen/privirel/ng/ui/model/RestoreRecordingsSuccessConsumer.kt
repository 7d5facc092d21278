/*
 * On a successful restore, this refreshes the parts of the watchable details model that match
 * where the recordings were removed. It then hands the restored list back to the model so it can
 * report it.
 */
package com.welvofen.privirel.ng.ui.model

import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel.RemovalSource

import io.reactivex.rxjava3.functions.Consumer

internal class RestoreRecordingsSuccessConsumer(
    private val source: RemovalSource,
    private val model: WatchableDetailsModel,
    private val list: List<*>?
) : Consumer<Int> {

    @Throws(Throwable::class)
    override fun accept(count: Int) {
        // VERSION_VIEW refreshes both episodes and versions. Any other source without a branch
        // skips the refresh but still reaches the restored-list call below.
        when (source) {
            RemovalSource.VERSION_VIEW -> {
                model.updateEpisodes()
                model.updateVersions()
            }
            RemovalSource.EPISODE_LIST -> model.updateEpisodes()
            RemovalSource.SEASON_LIST -> model.updateSeasons()
            else -> {
            }
        }

        model.setInformRestoredRecordings(list)
    }
}
