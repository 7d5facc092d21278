package com.welvofen.privirel.ng.model.audiobook;

import androidx.room.RoomDatabase;

/**
 * Database of locally stored audiobook play positions.
 */
public abstract class AudioBookDataDatabase extends RoomDatabase {

    /**
     * Schema version given to the open helper; a table change needs a new version.
     */
    static final int VERSION = 1;

    public abstract AudioBookDao audioBookDao();
}
