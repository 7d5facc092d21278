/*
 * Callback that receives the operation, entered name and chosen folder when a FolderNameDialog is
 * confirmed; the dialog looks it up on its parent fragment.
 */
package com.welvofen.privirel.ng.ui.recordings;

import privirel.ng.data.Folder;

public interface FolderNameDialogListener {
    void onFolderNameDefined(FolderNameDialog.FolderOperation operation, String name, Folder selectedSource);
}
