/*
 * Dialog for creating, renaming or moving into a folder. The factory methods pack the operation
 * ordinal, folder, root folder and suggested name into the fragment arguments, and onCreate
 * unpacks them. onCreateView sets up the views for the chosen operation. When no root folder is
 * given, it asks RecordingsManager for the hierarchy, and onFolderChanged later fills the spinner
 * through setFolders. On confirmation, executeFolderAction passes the operation, name and chosen
 * folder to the parent fragment's listener. The dialog is also a listener itself: a nested create
 * dialog opened from the move screen reports back here, and the folder it creates is added through
 * the REST API and then selected when the list reloads.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.DialogSpinner;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;
import privirel.ng.data.Folder;

public class FolderNameDialog extends BaseDialogFragment implements View.OnClickListener,
    TextWatcher, RecordingsManager.FolderListener, TextView.OnEditorActionListener,
    FolderNameDialogListener {

    private static final String TAG = "FolderNameDialog";

    /**
     * No root folder is passed, so the spinner stays disabled, and the folder being renamed is the
     * one reported on confirmation.
     */
    public static FolderNameDialog newRenameFolderDialog(Folder selectedSource) {
        return newInstance(FolderOperation.Rename, selectedSource, null, null);
    }

    /**
     * @param selectedSource folder to preselect as the parent of the new folder, or null.
     * @return new instance of FolderNameDialog
     */
    public static FolderNameDialog newCreateFolderDialog(Folder selectedSource, Folder rootFolder, String suggestion) {
        return newInstance(FolderOperation.Create, selectedSource, rootFolder, suggestion);
    }

    public static FolderNameDialog newMoveFolderDialog(Folder selectedSource, Folder rootFolder) {
        return newInstance(FolderOperation.Move, selectedSource, rootFolder, null);
    }

    public static FolderNameDialog newMoveSingleFolderDialog(Folder selectedSource, Folder rootFolder) {
        return newInstance(FolderOperation.MoveSingle, selectedSource, rootFolder, null);
    }

    /**
     * Null values are not stored, so the matching getParcelable and getString calls in onCreate
     * return null. The operation is stored as an ordinal, so reordering FolderOperation changes
     * how saved arguments are read.
     */
    private static FolderNameDialog newInstance(FolderOperation operation, Folder folderId,
                                                Folder rootFolder, String suggestedName)
    {
        FolderNameDialog dialog = new FolderNameDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("operation", operation.ordinal());
        if (folderId != null) {
            bundle.putParcelable("folder", folderId);
        }
        if (rootFolder != null) {
            bundle.putParcelable("root_folder", rootFolder);
        }
        if (suggestedName != null) {
            bundle.putString("suggestion", suggestedName);
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Root of the hierarchy shown in the spinner. While it is non-null the spinner is enabled, and
     * OK can be enabled for create and move.
     */
    private Folder rootFolder;

    public enum FolderOperation {
        Create,
        Rename,
        Move,
        MoveSingle,
    }

    private DialogSpinner folderSpinner;
    private FolderSpinnerAdapter adapter;

    private Folder folder;
    /**
     * Set when a folder made through the nested create dialog comes back. setFolders then prefers
     * it over folder when choosing the selection.
     */
    private Folder createdFolder;
    private FolderOperation operation;
    private EditText folderNameField;
    private IconButton okButton;
    private ImageView addFolderButton;
    private String suggestion;

    private Handler handler = new Handler();

    public FolderNameDialog() {
        super("folder_name_dialog");
    }

    /**
     * Shown through the child fragment manager, so the nested dialog's getParentFragment is this
     * dialog and its confirmation arrives in onFolderNameDefined here. It gets no root folder, so
     * it loads the hierarchy on its own.
     */
    private void handleNewFolderClick() {
        FolderNameDialog nameDialog = FolderNameDialog.newCreateFolderDialog(null, null, null);
        nameDialog.showDialog(getChildFragmentManager());
    }

    private boolean isFieldNameValid() {
        Editable t = folderNameField.getEditableText();
        // Only an empty field is rejected; a name made of spaces passes.
        return t.length() > 0;
    }

    /**
     * Requests a fresh hierarchy. The result arrives through onFolderChanged, which selects
     * createdFolder.
     */
    private void loadFolderList(Folder addedFolder) {
        PrivirelApplication.getInstance().getRecordingsManager().updateFolderHierarchy(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        setOkButtonEnabledState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * If the parent fragment does not implement the listener, the dialog only dismisses. Rename
     * reports the folder itself. The other operations report the folder selected in the spinner,
     * or null when there is no root folder or no selection.
     */
    public void executeFolderAction() {
        FolderNameDialogListener callbackListener = null;
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FolderNameDialogListener) {
            callbackListener = (FolderNameDialogListener) parentFragment;
        }
        if(callbackListener != null)
        {
            Folder selectedSource = null;
            if (operation == FolderOperation.Rename) {
                selectedSource = folder;
            } else if (rootFolder != null) {
                int pos = folderSpinner.getSelectedItemPosition();
                if (pos != Spinner.INVALID_POSITION) {
                    FoldersAdapter.IndentedItem selectedItem = (FoldersAdapter.IndentedItem) adapter.getItem(pos);
                    selectedSource = selectedItem.folder;
                }
            }
            String folderName = folderNameField.getText().toString();
            callbackListener.onFolderNameDefined(operation, folderName, selectedSource);
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
        case R.id.add_new_folder_button:
            handleNewFolderClick();
            break;
        case R.id.popup_cancel_button:
            dismiss();
            break;
        case R.id.popup_ok_button:
            executeFolderAction();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);

        Bundle bundle = getArguments();
        // Arguments must come from one of the factory methods; without them getArguments is null
        // and this line throws.
        operation = FolderOperation.values()[bundle.getInt("operation")];
        folder = bundle.getParcelable("folder");
        rootFolder = bundle.getParcelable("root_folder");
        suggestion = bundle.getString("suggestion");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = initialize(inflater, container, R.layout.folder_operation_dialog);
        TextView dialogTitle = findViewById(R.id.dialog_title);
        folderNameField = findViewById(R.id.text_field);

        // Create starts from the suggestion, or from an empty field. The other operations start
        // from the folder's current name when it has one.
        String initialName = "";
        if (operation == FolderOperation.Create) {
            if (this.suggestion != null) {
                initialName = this.suggestion;
            }
        } else if (folder != null && folder.getName(folderNameField.getContext()) != null) {
            initialName = folder.getName(folderNameField.getContext());
        }
        folderNameField.setText(initialName);
        // Puts the cursor at the end of the prefilled name.
        folderNameField.setSelection(folderNameField.getText().length());
        folderNameField.addTextChangedListener(this);
        folderNameField.setOnEditorActionListener(this);

        final View folderListArea = findViewById(R.id.folder_selection_area);
        folderSpinner = findViewById(R.id.folder_spinner);
        okButton = findViewById(R.id.popup_ok_button);
        okButton.setOnClickListener(this);
        IconButton cancelButton = findViewById(R.id.popup_cancel_button);
        cancelButton.setOnClickListener(this);

        adapter = new FolderSpinnerAdapter(getContext());
        folderSpinner.setAdapter(adapter);
        // A supplied root fills the spinner at once. Otherwise, create and move register for
        // hierarchy updates and use any hierarchy that is already loaded. Rename without a root
        // leaves the spinner empty, and the area is hidden below.
        if (rootFolder != null) {
            setFolders(rootFolder);
        } else if (operation == FolderOperation.Create
            || operation == FolderOperation.Move
            || operation == FolderOperation.MoveSingle)
        {
            RecordingsManager manager =
                PrivirelApplication.getInstance().getRecordingsManager();
            manager.updateFolderHierarchy(this);
            Folder folder = manager.getFolderHierarchy();

            // OK stays disabled until a hierarchy reaches setFolders.
            okButton.setEnabled(false);
            if (folder != null) {
                onFolderChanged(folder);
            }
        }
        setFolderSpinnerEnabled();

        // The move cases return early: with the name field hidden they skip the name-based OK
        // check and the soft keyboard, and their OK state comes from setFolders.
        switch(operation)
        {
        case Create:
            dialogTitle.setText(R.string.create_new_folder_title);
            okButton.setText(R.string.create_new_folder_button_text);
            break;
        case Rename:
            folderListArea.setVisibility(View.GONE);
            dialogTitle.setText(R.string.rename_folder_title);
            okButton.setText(R.string.rename_folder_button_text);
            break;
        case Move:
        case MoveSingle:
            okButton.setText(R.string.move_to_folder_button_text);
            dialogTitle.setText(operation == FolderOperation.MoveSingle
                ? R.string.move_single_recording_to_folder
                : R.string.move_to_folder_title);
            folderNameField.setVisibility(View.GONE);

            addFolderButton = findViewById(R.id.add_new_folder_button);
            addFolderButton.setVisibility(View.VISIBLE);
            addFolderButton.setOnClickListener(this);
            return root;
        }

        setOkButtonEnabledState();
        UiUtility.showSoftInput(getDialog().getWindow());
        return root;
    }

    private void setFolderSpinnerEnabled() {
        if (folderSpinner != null) {
            folderSpinner.setEnabled(rootFolder != null);
        }
    }

    /**
     * The selection is createdFolder if set, otherwise folder, otherwise position 0. A folder not
     * found in the adapter, which gives a negative position, also falls back to 0.
     */
    private void setFolders(Folder rootFolder) {
        adapter.setRootFolder(rootFolder);
        this.rootFolder = rootFolder;
        Folder defined = createdFolder != null ? createdFolder : folder;
        int selectedPosition = 0;
        if (defined != null) {
            Utility.Log.v(TAG, "setFolders: set defined folder selected: %s",
                defined.getName(folderSpinner.getContext()));
            selectedPosition = adapter.getObjectPosition(defined);
            if (selectedPosition < 0) {
                selectedPosition = 0;
            }
        }
        // Skips setSelection when the adapter is empty, for example when position 0 is requested
        // with a count of 0.
        if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
            folderSpinner.setSelection(selectedPosition);
        }
        adapter.notifyDataSetChanged();
        setOkButtonEnabledState();
        setFolderSpinnerEnabled();
    }

    /**
     * Rename needs only a non-empty name, move needs only a loaded hierarchy, and create needs
     * both.
     */
    private void setOkButtonEnabledState() {
        boolean enabled;
        switch (operation) {
        case Rename:
            enabled = isFieldNameValid();
            break;
        case Move:
        case MoveSingle:
            enabled = rootFolder != null;
            break;
        default:
            enabled = rootFolder != null && isFieldNameValid();
            break;
        }
        okButton.setEnabled(enabled);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing Done runs the action only when the OK button is enabled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done is reported as handled even when OK is disabled and nothing runs.
            if (okButton.isEnabled()) {
                executeFolderAction();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onFolderChanged(Folder root) {
        // The hierarchy callback can arrive after the fragment is detached, and setFolders would
        // then touch views that no longer belong to a live fragment.
        if (! isAdded()) {
            return;
        }
        Utility.Log.v(TAG, "onFolderChanged");
        setFolders(root);
    }

    /**
     * Receives the nested create dialog's result. A null parent, which happens when that dialog
     * had no spinner selection, shows an error popup and nothing is created.
     */
    @Override
    public void onFolderNameDefined(FolderOperation operation, String folderName, Folder selectedSource) {
        if (selectedSource == null) {
            ErrorPopup.showErrorPopup(
                getContext(),
                R.string.error_popup_task_server_connection_title,
                R.string.error_popup_folder_creation_failed
            );
            return;
        }
        PrivirelApplication.getInstance()
            .getRestAPI()
            .addFolder(folderName, selectedSource.getId(), null)
            .delay(0L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (added) -> {
                    // createdFolder is set before the reload, so setFolders selects the new folder
                    // once the hierarchy comes back.
                    createdFolder = added;
                    loadFolderList(added);

                    EventBus.getDefault().post(
                        new FolderListUpdatedEvent(
                            selectedSource, added, FolderListUpdatedEvent.UpdateType.Added
                        )
                    );
                },
                (error) -> {}
            );
    }

    @Override
    public void onPause() {
        folderSpinner.onDetachedFromWindow();
        super.onPause();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }
}
