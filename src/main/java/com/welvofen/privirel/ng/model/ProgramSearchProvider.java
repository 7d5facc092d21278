/*
 * Searches programs in the guide through the REST API and turns each search hit into a Program.
 * For users who are not basic users, it also attaches any ongoing or scheduled recording to the
 * matching program before handing the array to the caller. Recordings are kept in a cache that is
 * reused for ten minutes of elapsedRealtime and emptied by clearDatas.
 */
package com.welvofen.privirel.ng.model;

import android.os.SystemClock;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.IOException;

import privirel.model.CredentialManager;
import privirel.model.ResolveError;
import privirel.ng.data.Program;
import privirel.ng.data.ProgramSearchResult;
import privirel.ng.data.RestProgram;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

/**
 * The ProgramSearchProvider class searches programs.
 */
public class ProgramSearchProvider {

    /**
     * Ongoing and scheduled recordings merged into one array, ongoing first. It is null until the
     * first successful fetch and again after clearDatas.
     */
    private Recording[] scheduledRecordings;
    /**
     * Time of the last fetch. For example, a fetch at 1,000,000 ms is reused until 1,600,000 ms;
     * after that the recordings are requested again.
     */
    private long scheduledRecordingsLastUpdatedTimeStamp;

    private Program[] convertSearchResultsToPrograms(ProgramSearchResult srs[]) {
        Program result[] = new Program[srs.length];
        for (int i = 0; i < srs.length; ++i) {
            result[i] = srs[i].convertToProgram();
        }
        return result;
    }

    /**
     * Declared to throw Throwable because complete.accept on the cached path can throw.
     */
    private void getScheduledRecordingsForPrograms(final Program programs[], final Consumer<Program[]> complete) throws Throwable {
        if (scheduledRecordings != null && (SystemClock.elapsedRealtime() - scheduledRecordingsLastUpdatedTimeStamp) <= 600000L) {
            // Use the cached recordings
            setRecordingsToPrograms(programs);
            complete.accept(programs);
        } else {
            RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();
            // Both requests ask for everything in a single page (offset 0, page size
            // Integer.MAX_VALUE). The zip waits for both and appends the scheduled list to the
            // ongoing one.
            Single.zip(
                    restAPI.getRecordings(new GetRecordingsParameters().state(Recording.RecordingState.ongoing).pageOffset(0).pageSize(Integer.MAX_VALUE).includeMetadata(false)),
                    restAPI.getRecordings(new GetRecordingsParameters().state(Recording.RecordingState.scheduled).pageOffset(0).pageSize(Integer.MAX_VALUE).includeMetadata(false)),
                    (listRecording, rs) -> {
                        listRecording.addAll(rs);
                        return listRecording;
                    })
                    .subscribe(result -> {
                        scheduledRecordings = new Recording[result.size()];
                        result.toArray(scheduledRecordings);
                        scheduledRecordingsLastUpdatedTimeStamp = SystemClock.elapsedRealtime();
                        setRecordingsToPrograms(programs);
                        complete.accept(programs);
                    }, throwable -> {
                        // On failure the programs are delivered without attached recordings. The
                        // cache and timestamp stay as they were, so the next search tries the
                        // request again.
                        complete.accept(programs);
                    });
        }
    }

    private void setRecordingsToPrograms(Program[] programs) {
        for (RestProgram program : programs) {
            // The recording is cleared first so no stale one survives. If several recordings share
            // the program id, the last one in the array is kept, so a scheduled recording replaces
            // an ongoing one.
            program.setRecording(null);
            for (Recording recording : scheduledRecordings) {
                if (program.getProgramId() == recording.getProgramId()) {
                    program.setRecording(recording);
                }
            }
        }
    }

    /**
     * Clears members from memory
     */
    public void clearDatas() {
        this.scheduledRecordings = null;
        this.scheduledRecordingsLastUpdatedTimeStamp = 0;
    }

    /**
     * Sends a request to REST Api to search programs.
     * @param query Search query
     * @param offset Search offset
     * @param limit Search limit
     * @param complete Function that handles the search result
     * @param error Function that handles errors
     */
    public void search(String query, int offset, int limit, final Consumer<Program[]> complete, final Consumer<Throwable> error) {
        // The error consumer only receives failures of this search request. A failed recordings
        // fetch still completes normally.
        PrivirelApplication.getInstance().getRestAPI().search(query, SearchResult.SearchResultType.epg, false, offset, limit, null)
                .subscribe(result -> {
                    Program programs[] = convertSearchResultsToPrograms((ProgramSearchResult[]) ((SearchQueryResults) result).getSearchResultsOfType(SearchResult.SearchResultType.epg));
                    // Basic users skip the recordings lookup entirely.
                    if (CredentialManager.getInstance(PrivirelApplication.getInstance()).isBasicUser()) {
                        complete.accept(programs);
                    }
                    else {
                        getScheduledRecordingsForPrograms(programs, complete);
                    }
                }, error);
    }

}
