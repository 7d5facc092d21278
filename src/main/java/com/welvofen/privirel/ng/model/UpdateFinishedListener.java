/*
 * Callback interface that hands a list of watched playables to its implementer.
 */
package com.welvofen.privirel.ng.model;

import java.util.List;

public interface UpdateFinishedListener {
  void finished(
      List<WatchedPlayable> playables);
}
