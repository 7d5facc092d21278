/*
 * Enumerates analytics custom dimensions, each paired with a fixed integer index from 0 to 11 that
 * is readable only within this package through getIndex.
 */
package com.welvofen.privirel.ng.analytics;

public enum CustomDimension {

    EXPERIMENT_ID (0),
    CONTENT_TYPE (1),
    CONTENT_SOURCE (2),
    CONTENT_NAME (3),
    CONTENT_ID (4),
    CONTENT_SUBTYPE (5),
    CONTENT_STATE (6),
    CONTENT_EXTERNAL_ID (7),
    CONTAINER_ID (8),
    CONTAINER_NAME (9),
    CONTAINER_TYPE (10),
    CONTAINER_SCREEN (11);


    private final int index;

    CustomDimension(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }
}
