/*
 * Immutable event that describes a folder added, removed or renamed under a parent folder.
 * FolderNameDialog posts one with type Added on EventBus after a folder is created.
 */
package com.welvofen.privirel.ng.ui.recordings;

import privirel.ng.data.Folder;

public class FolderListUpdatedEvent {

    public enum UpdateType {
        Removed,
        Added,
        Renamed
    }

    public final Folder parent;
    public final Folder newChild;
    public final UpdateType type;

    public FolderListUpdatedEvent(Folder parent, Folder newChild, UpdateType type) {
        this.parent = parent;
        this.newChild = newChild;
        this.type = type;
    }
}
