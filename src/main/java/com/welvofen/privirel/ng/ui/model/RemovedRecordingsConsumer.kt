/*
 * Handles the result of removing recordings at one level of the details model. When the Optional
 * is present, the model is told about the deleted or cancelled recordings. When it is empty,
 * setRemovedRecordings is called again with the next source up, from version view to episode list
 * to season list to root watchable. At the root the model posts an activity finish instead.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Consumer
import java.util.Optional

class RemovedRecordingsConsumer(
    private val source: WatchableDetailsModel.RemovalSource,
    private val model: WatchableDetailsModel,
    private val reason: WatchableDetailsModel.RemoveReason,
    private val list: List<*>
) : Consumer<Optional<*>> {
    override fun accept(optional: Optional<*>) {
        if (optional.isPresent) {
            // Only the version view refreshes the episodes before the notice is set.
            if (source == WatchableDetailsModel.RemovalSource.VERSION_VIEW) {
                model.updateEpisodes()
            }
            when (reason) {
                WatchableDetailsModel.RemoveReason.DELETE -> model.setInformDeletedRecordings(
                    source,
                    list
                )

                WatchableDetailsModel.RemoveReason.CANCEL -> model.setInformCancelledRecordings(list)
            }
        } else when (source) {
            // The reason and the list are passed on unchanged at each step up.
            WatchableDetailsModel.RemovalSource.VERSION_VIEW -> model.setRemovedRecordings(
                reason,
                WatchableDetailsModel.RemovalSource.EPISODE_LIST,
                list
            )

            WatchableDetailsModel.RemovalSource.EPISODE_LIST -> model.setRemovedRecordings(
                reason,
                WatchableDetailsModel.RemovalSource.SEASON_LIST,
                list
            )

            WatchableDetailsModel.RemovalSource.SEASON_LIST -> model.setRemovedRecordings(
                reason,
                WatchableDetailsModel.RemovalSource.ROOT_WATCHABLE,
                list
            )

            // The top level maps the removal reason to the matching finish reason and passes the
            // removed list along.
            WatchableDetailsModel.RemovalSource.ROOT_WATCHABLE -> {
                val reason = when (this.reason) {
                    WatchableDetailsModel.RemoveReason.DELETE -> WatchableDetailsModel.ActivityFinishReason.LAST_RECORDING_DELETED
                    WatchableDetailsModel.RemoveReason.CANCEL -> WatchableDetailsModel.ActivityFinishReason.LAST_RECORDING_CANCELLED
                }
                model.postActivityFinish(reason, list)
            }
        }
    }

}
