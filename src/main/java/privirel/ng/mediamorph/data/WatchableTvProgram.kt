/*
 * Models a watchable TV program entry with its broadcast times, channel, catchup availability,
 * recording state and Link fields for recording actions. Through the Watchable base it reports its
 * content type, and it hands out a comparator that snapshots its identity fields. Gson maps the
 * lowercase JSON strings onto the recording enums.
 */
package privirel.ng.mediamorph.data

import com.google.gson.annotations.SerializedName
import privirel.ng.data.Playable
import privirel.ng.hal.HalResource
import privirel.ng.hal.Link

@HalResource
data class WatchableTvProgram(
    val metadataProgramId: Long? = null,
    val startTimeUTC: Long? = null,
    val endTimeUTC: Long? = null,
    val channelId: Int? = null,
    val channelName: String? = null,
    val validToUTC: Long? = null,
    val hasCatchup: Boolean? = null,
    val recordingType: RecordingType? = null,
    val recordingState: RecordingState? = null,
    val deleteRecordedProgram: Link? = null,
    val setIndividualRecording: Link? = null,
    val setWildcardRecording: Link? = null,
    val cancelIndividualRecording: Link? = null,
    val cancelWildcardRecording: Link? = null,
    val versions: WatchableListAsyncResource? = null,
) : Watchable() {
    override fun getContentType(): Playable.ContentType = Playable.ContentType.WATCHABLE_TV_PROGRAM

    /**
     * The comparator copies id, metadataProgramId, type and sourceType as they are at call time,
     * so later comparisons use that snapshot.
     */
    override fun getContentEqualityComparator(): WatchableContentEqualityComparator {
        val comparator = ContentComparator()
        comparator.id = id
        comparator.metadataProgramId = metadataProgramId
        comparator.type = type
        comparator.sourceType = sourceType

        return comparator
    }

    // Matches on metadata program id when known, otherwise on id; type and source type must always match.
    private class ContentComparator : WatchableContentEqualityComparator {
        var id: String? = null
        var metadataProgramId: Long? = null
        var sourceType: String? = null
        var type: String? = null

        override fun contentEquals(other: Watchable): Boolean {
            // Example: both sides have metadataProgramId 5 but different ids, so they match if
            // type and sourceType are equal. A null metadataProgramId falls back to id, and two
            // null ids count as equal. Any other Watchable subtype never matches.
            return if (other is WatchableTvProgram) {
                ((metadataProgramId != null && metadataProgramId == other.metadataProgramId) || this.id == other.id) &&
                    type == other.type &&
                    sourceType == other.sourceType
            } else {
                false
            }
        }
    }

    /**
     * With no SerializedName, Gson reads these constants by their exact uppercase names.
     */
    enum class LiveStatus {
        SCHEDULED,
        LIVE,
        READY,
        UNKNOWN
    }

    enum class EpgProgramType {
        SERIES,
        MOVIE,
        SPORT,
        OTHER
    }

    enum class RecordingType {
        /**
         * JSON "wildcard" maps to WILDCARD, and "individual" maps to INDIVIDUAL.
         */
        @SerializedName("wildcard")
        WILDCARD,

        @SerializedName("individual")
        INDIVIDUAL
    }

    enum class RecordingState {
        @SerializedName("scheduled")
        SCHEDULED,

        @SerializedName("ongoing")
        ONGOING,

        @SerializedName("ready")
        READY
    }
}
