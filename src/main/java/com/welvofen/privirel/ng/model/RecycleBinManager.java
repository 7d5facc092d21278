/*
 * Pages recycle-bin recordings and keeps the bin's total and required quota from the latest
 * response. The valid flag marks whether those cached numbers are current. loadData refreshes them
 * with every page, and clear and removeRecording invalidate them. getTotal and getRequiredQuota
 * then fetch them again with a one-item request.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.data.RecycleBinResponse;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

public class RecycleBinManager extends FlatRecordingsManager {

   private boolean valid;
   private int total;
   private int requiredQuota;

   public RecycleBinManager() {
      super(Recording.RecordingState.finished);
      valid = false;
      total = 0;
      requiredQuota = 0;
   }

   private void setMetadata(RecycleBinResponse data) {
      valid = true;
      total = data.getTotal();
      requiredQuota = data.getRequiredQuota();
   }

   private Single update() {
      RestAPI rapi = PrivirelApplication.getInstance().getRestAPI();
      return rapi.getRecycleBinRecordings(0, 1)
              .doOnSuccess(data -> setMetadata(data));
   }

   @Override
   public void clear() {
      valid = false;
      super.clear();
   }

   /**
    * Deferred so that valid is checked on each subscription rather than when the Single is built.
    * An invalid state triggers the one-item request in update, which also stores both values.
    */
   public Single getRequiredQuota() {
      return Single.defer(() -> {
         if (valid) {
            return Single.just(requiredQuota);
         }
         else {
            return update()
                    .map(data -> ((RecycleBinResponse) data).getRequiredQuota());
         }
      });
   }

   public Single getTotal() {
      return Single.defer(() -> {
         if (valid) {
            return Single.just(total);
         }
         else {
            return update()
                    .map(data -> ((RecycleBinResponse) data).getTotal());
         }
      });
   }

   @Override
   protected void loadData(int index, int pageSize, String sourceType, ResponseListener listener) {
      RestAPI rapi = PrivirelApplication.getInstance().getRestAPI();
      rapi.getRecycleBinRecordings(index, pageSize)
              .doOnSuccess(data -> setMetadata(data))
              .map(data -> data.getRecordings())
              .map(recordings -> recordings.toArray(new Recording[recordings.size()]))
              .subscribe(listener);
   }

   /**
    * Invalidates the metadata because the bin's counts change, and marks the end as reached once
    * the last cached recording is gone.
    */
   @Override
   public void removeRecording(long programId) {
      valid = false;
      super.removeRecording(programId);
      if (getCachedData().isEmpty()) {
         endReached = true;
      }
   }

}
