/*
 * Holds an array of program ids. The reference is final, but the array is stored as given, so its
 * contents can still change.
 */
package com.welvofen.privirel.ng.ui.recordings;

public class RecordingsRemovedActionEvent {
    public final long[] removedRecordingsProgramIds;

    public RecordingsRemovedActionEvent(long[] removedRecordingsProgramIds) {
        this.removedRecordingsProgramIds = removedRecordingsProgramIds;
    }
}
