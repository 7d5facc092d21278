/*
 * Holds one program id in a public final field set by the constructor.
 */
package com.welvofen.privirel.ng.ui.recordings;

public class RecordingNotFoundForProgramActionEvent {
    public final long programId;

    public RecordingNotFoundForProgramActionEvent(long programId) {
        this.programId = programId;
    }
}
