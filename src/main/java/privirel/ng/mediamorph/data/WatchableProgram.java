package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;

/**
 * HAL resource describing a watchable program
 */

@HalResource
public class WatchableProgram extends Watchable {

    private LiveStatus liveStatus;
    private TvChannel tvChannel;
    private long programId;
    private long metadataProgramId;
    /**
     * Start and end times are kept as raw long values; this class applies no unit or time zone
     * conversion.
     */
    private long startTimeUTC;
    private long endTimeUTC;
    private ProgramType programType;
    private String shortDescription;
    /**
     * Boxed so that a program with no recording rule can report null instead of a zero id.
     */
    private Long recordingRuleId;
    /**
     * Holds the progress value exactly as it was set; this class does no range check or clamping.
     */
    private int liveProgress;

    /**
     * Enum types for live status
     */
    public enum LiveStatus {
        /**
         * Each constant carries its lowercase wire form, returned by getLiveStatus() instead of
         * relying on name().
         */
        SCHEDULED("scheduled"),
        LIVE("live"),
        READY("ready"),
        UNKNOWN("unknown");

        private final String liveStatus;

        LiveStatus(String liveStatus) {
            this.liveStatus = liveStatus;
        }

        public String getLiveStatus() {
            return liveStatus;
        }
    }

    /**
     * Enum types for type of the program
     */
    public enum ProgramType {
        /**
         * The string held by each constant is the lowercase form of its name and is returned by
         * getProgramType().
         */
        SERIES("series"),
        MOVIE("movie"),
        SPORT("sport"),
        OTHER("other");

        private final String programType;

        ProgramType(String programType) {
            this.programType = programType;
        }

        public String getProgramType() {
            return programType;
        }
    }

    /**
     * Enum types for recording
     */
    public enum RecordingType {
        /**
         * A recording rule is either wildcard or individual; the string form is returned by
         * getRecordingType().
         */
        WILDCARD("wildcard"),
        INDIVIDUAL("individual");

        private final String recordingType;

        RecordingType(String recordingType) {
            this.recordingType = recordingType;
        }

        public String getRecordingType() {
            return recordingType;
        }
    }

    /**
     * Declared after the nested enums because its type is one of them; it stays null when no
     * recording rule applies.
     */
    private RecordingType recordingRuleType;

    /**
     * Returns live status
     *
     * @return live status for the watchable program
     */
    public LiveStatus getLiveStatus() {
        return liveStatus;
    }

    /**
     * Returns watchable tv channel
     *
     * @return watchable tv channel for the watchable program
     */
    public TvChannel getTvChannel() {
        return tvChannel;
    }

    /**
     * Returns watchable program id
     *
     * @return program id for the watchable program
     */
    public long getProgramId() {
        return programId;
    }

    /**
     * Returns watchable metadata program id
     *
     * @return metadataProgramId for the watchable program
     */
    public long getMetadataProgramId() {
        return metadataProgramId;
    }

    /**
     * Returns watchable startTime UTC
     *
     * @return start time of watchable program in UTC
     */
    public long getStartTimeUTC() {
        return startTimeUTC;
    }

    /**
     * Returns watchable endtime UTC
     *
     * @return end time for watchable program in UTC
     */
    public long getEndTimeUTC() {
        return endTimeUTC;
    }

    /**
     * Returns watchable programtype {@link ProgramType}
     *
     * @return program type for watchable program
     */
    public ProgramType getProgramType() {
        return programType;
    }

    /**
     * Returns short description for the watchable program
     *
     * @return short description for watchable program
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * Returns live progress
     *
     * @return live progress of the watchable program
     */
    public int getLiveProgress() {
        return liveProgress;
    }


    /**
     * Returns recording rule id
     *
     * @return recording rule id
     */
    public Long getRecordingRuleId() {
        return recordingRuleId;
    }


    /**
     * Returns recording rule type
     *
     * @return recording rule type
     */
    public RecordingType getRecordingRuleType() {
        return recordingRuleType;
    }


}
