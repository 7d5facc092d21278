/*
 * Callback that receives the folder a user has picked.
 */
package com.welvofen.privirel.ng.ui.recordings;

import privirel.ng.data.Folder;

public interface FolderSelectedListener {
    void onFolderSelected(Folder folder);
}
