/*
 * Callback that signals a data set changed, without details of what changed.
 */
package com.welvofen.privirel.ng.ui;

public interface DataSetListener {
    void onDataSetChanged();
}
