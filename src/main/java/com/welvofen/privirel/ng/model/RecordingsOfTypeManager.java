/*
 * Pages finished recordings of one show type through the REST API, always sorted by start time
 * with the newest first. Each page list is turned into an array before it reaches the paging
 * listener.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.ShowType;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

public class RecordingsOfTypeManager extends FlatRecordingsManager {

   private ShowType type;

   public RecordingsOfTypeManager(ShowType type) {
      super(Recording.RecordingState.finished);
      this.type = type;
   }

   @Override
   protected void loadData(int index, int pageSize, String sourceType, ResponseListener listener) {
      PrivirelApplication.getInstance().getRestAPI()
              .getRecordingsOfType(type, sourceType,
                      index, pageSize, RestAPI.RecordingsSortBy.StartTime, RestAPI.SortOrder.Descending, true)
              .map(recordings -> recordings.toArray(new Recording[recordings.size()]))
              .subscribe(listener);
   }

}
