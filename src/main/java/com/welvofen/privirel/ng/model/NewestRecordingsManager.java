/*
 * Fetches the newest finished recordings for users who are not basic users and passes them to
 * onResponse(), which comes from SimpleRecordingsManager under the name "NewestRecordings". Basic
 * users get an empty array at once.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.BiConsumer;

import java.util.List;

import privirel.model.CredentialManager;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

public class NewestRecordingsManager extends SimpleRecordingsManager {
    public NewestRecordingsManager()
    {
        super("NewestRecordings");
    }

    @Override
    public void update()
    {
        PrivirelApplication c = PrivirelApplication.getInstance();

        // Basic users skip the shouldUpdate() check and always get an empty result.
        if(!CredentialManager.getInstance(c).isBasicUser()) {
            // Request only when an update is due
            if (shouldUpdate()) {
                RestAPI api = c.getRestAPI();
                // Asks for one page of 21 recordings, latest start time first, with metadata
                // included.
                api.getRecordings(new GetRecordingsParameters()
                        .state(Recording.RecordingState.finished)
                        .pageOffset(0) // We always want only the newest
                        .pageSize(21)
                        .sortBy(RestAPI.RecordingsSortBy.StartTime)
                        .sortOrder(RestAPI.SortOrder.Descending)
                        .includeMetadata(true))
                        .map(s -> (Recording[]) ((List) s).toArray(new Recording[((List) s).size()]))
                        .subscribe(((BiConsumer<Recording[], Throwable>) (recordings, throwable) ->
                        {
                            // When the request fails, recordings is null, so onResponse() is not
                            // called.
                            if (recordings != null) {
                                onResponse(recordings);
                            }
                        }));
            }
        }
        else
        {
            // If this is a basic user, just send nothing
            onResponse(new Recording[0]);
        }
    }
}
