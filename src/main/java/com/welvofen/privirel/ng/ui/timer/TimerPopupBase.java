/*
 * Base dialog fragment for creating or editing a recording timer. It wires up the shared popup
 * layout: the title, error text, wildcard pattern field, folder spinner, week-day spinner and
 * record button. Timer-specific data comes from a subclass through timerInterface, which many
 * paths dereference without a null check. Typing in the wildcard field enables recording once the
 * pattern has three characters and schedules a debounced match-count lookup, whose result goes
 * back through TimerInterface.matchCountUpdated. Folder choices come from the RecordingsManager
 * hierarchy. Creating a folder goes through FolderNameDialog, then the REST API, then a spinner
 * reload and an EventBus event.
 */
package com.welvofen.privirel.ng.ui.timer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.ui.controls.DialogSpinner;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.recordings.FolderListUpdatedEvent;
import com.welvofen.privirel.ng.ui.recordings.FolderNameDialog;
import com.welvofen.privirel.ng.ui.recordings.FolderNameDialogListener;
import com.welvofen.privirel.ng.ui.recordings.FolderSpinnerAdapter;
import com.welvofen.privirel.ng.ui.recordings.FoldersAdapter;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

abstract public class TimerPopupBase
extends BaseDialogFragment
implements View.OnClickListener, TextWatcher, DialogInterface.OnDismissListener, FolderNameDialogListener {
    private static final String TAG = "TimerPopupBase";

    protected DialogSpinner folderSpinner;
    protected ImageView addFolderButton;
    protected FolderSpinnerAdapter folderSpinnerAdapter;
    protected TextView dialogTitle;
    protected TextView errorField;
    protected EditText wildcardField;
    private View continuousRecordingContainer;
    private View continuousRecordingContainer2;
    protected ImageView patternHelp;
    protected IconButton recordButton;
    protected DialogSpinner weekDaysSpinner;
    protected IconButton removeRecording;
    protected TextView wildcardMatches;
    protected Guideline guideline1;
    /**
     * The handler carries the debounced match-count lookup. updateOperation keeps the pending
     * runnable so the next keystroke or a dismiss can remove it.
     */
    private Handler handler = new Handler();
    private Runnable updateOperation = null;
    private TextChangeListener textChangeListener;
    protected TimerInterface timerInterface;

    /**
     * Runs 500 ms after the latest qualifying edit. It re-checks visibility and the
     * three-character minimum because either may have changed during the delay.
     */
    private class MatchUpdate implements Runnable {
        @Override
        public void run() {
            if (isVisible() == false) {
                return;
            }

            if (wildcardField.getText().length() >= 3) {
                // The long channel id is narrowed to int for the lookup. updateWildcardMatchCount
                // then skips channel 0.
                int channelId = (int) timerInterface.getChannelId();
                updateWildcardMatchCount(channelId);

            }
        }
    }

    public TimerPopupBase() {
        super("timer_popup");
    }

    /**
     * Copies the identifying and timing fields of a Recording into a Program and derives the
     * status from the current time. The status is past if now is after the end, upcoming if now is
     * before the start, and live otherwise. For a recording from 20:00 to 21:00, a check at 20:30
     * gives live. At exactly 21:00 neither comparison holds, so it is still live; one second later
     * it is past.
     */
    public static Program convertToProgram(Recording recording) {
        Program program = new Program();
        program.setProgramId(recording.getProgramId());
        program.setChannelId(recording.getChannelId());
        program.setStartTime(recording.getStartTime());
        program.setEndTime(recording.getEndTime());
        program.setName(recording.getName());
        program.setDescription(recording.getDescription());

        Date now = new Date();
        RestProgram.ProgramStatus programStatus =
                now.after(recording.getEndTime()) ? RestProgram.ProgramStatus.past :
                        now.before(recording.getStartTime()) ? RestProgram.ProgramStatus.upcoming :
                                RestProgram.ProgramStatus.live;
        program.setStatus(programStatus);

        return program;
    }

    /**
     * Holds the pattern-help popup while it is showing. Its dismiss listener resets it to null,
     * which the touch interceptor's null check relies on.
     */
    private PopupWindow popup = null;
    private void onAddNewFolderClicked() {
        // The suggested folder name is the timer title with any trailing age-limit suffix
        // stripped.
        String folderName = removeAgeLimit(timerInterface.getTitle());

        // The new folder goes under whatever folder the spinner currently shows. With nothing
        // selected, the click does nothing.
        Folder root = getCurrentlySelectedFolder();
        if (root != null) {
            FolderNameDialog dialog = FolderNameDialog.newCreateFolderDialog(root, null, folderName);
            dialog.showDialog(getChildFragmentManager());
        }
    }

    /**
     * Installs root into the spinner adapter, enables the spinner and lets the subclass refresh
     * the record button. It then selects selectedFolder if the adapter finds it; a position of -1
     * keeps the adapter's current selection. It returns early on a null root or when getContext
     * gives null, as it does once the fragment is detached and a late callback arrives.
     */
    private void updateFolders(final Folder root, final Folder selectedFolder) {
        Utility.Log.v(TAG, "updateFolders()");
        final Context context = getContext();

        if (root == null || context == null) {
            Utility.Log.d(TAG, "updateFolders: root or context null!");
            return;
        }

        folderSpinnerAdapter.setRootFolder(root);
        folderSpinnerAdapter.notifyDataSetChanged();
        folderSpinner.setEnabled(true);

        timerInterface.updateRecordButtonState();

        if (selectedFolder != null) {
            int pos = folderSpinnerAdapter.getObjectPosition(selectedFolder);
            if (pos != -1) {
                folderSpinner.setSelection(pos);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Below three characters, recording is disabled, the subclass hears tooShortRule and the
        // match count is hidden. An already scheduled lookup is not removed here; MatchUpdate
        // re-checks the length when it runs.
        if (s.length() < 3) {
            recordButton.setEnabled(false);
            if (textChangeListener != null) {
                textChangeListener.tooShortRule();
            }
            wildcardMatches.setVisibility(View.GONE);
        } else {
            // Removing the previous runnable before posting a new one means only the last edit in
            // a 500 ms burst triggers a lookup.
            handler.removeCallbacks(updateOperation);
            updateOperation = new MatchUpdate();
            handler.postDelayed(updateOperation, 500);

            clearErrorText();
            recordButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Subclasses can use this to avoid dismissing while paused or hidden.
     */
    protected boolean canDismiss() {
        return isResumed() && isVisible();
    }

    protected void clearErrorText() {
        errorField.setText("");
        errorField.setVisibility(View.GONE);
    }

    /**
     * Returns the adapter's own set rather than a copy, so changing it changes the spinner's
     * state.
     */
    protected Set getActiveWildcardDays() {
        WeekDaysSpinnerAdapter adapter = (WeekDaysSpinnerAdapter) weekDaysSpinner.getAdapter();
        return adapter.getActive();
    }

    protected Folder getCurrentlySelectedFolder() {
        // Spinner items are FoldersAdapter.IndentedItem wrappers, so the folder is unwrapped from
        // them.
        FoldersAdapter.IndentedItem folder = (FoldersAdapter.IndentedItem) folderSpinner.getSelectedItem();
        return folder != null ? folder.folder : null;
    }

    /**
     * Flattens the hierarchy and returns the first folder whose id equals the subclass's folder
     * id, or null when none matches.
     */
    protected Folder getSelectedFolder(Folder root) {
        Folder selectedFolder = null;
        List<Folder> folders = DataTools.flattenFolderHierarchy(root, false);
        final long folderId = timerInterface.getFolderId();
        for (Folder folder: folders) {
            if (folder.getId() == folderId) {
                selectedFolder = folder;
                break;
            }
        }
        return selectedFolder;
    }

    /**
     * Uses the cached hierarchy directly only when its cache entry reports the tree as fully
     * received. Otherwise it requests a refresh and fills the spinner from the listener callback.
     * Either way it preselects the timer's own folder.
     */
    protected void loadFolderList() {
        RecordingsManager recordingsManager = PrivirelApplication.getInstance().getRecordingsManager();
        Folder hierarchy = recordingsManager.getFolderHierarchy();

        RecordingsManager.CachedFolder cachedFolder = recordingsManager.getCachedFolder(hierarchy);

        if (hierarchy == null || cachedFolder == null || cachedFolder.getIsReceived() == false) {
            Utility.Log.v(TAG, "loadFolderList() loading folders");
            recordingsManager.updateFolderHierarchy(new RecordingsManager.FolderListener() {
                @Override
                public void onFolderChanged(Folder hierarchy) {
                    if (hierarchy != null) {
                        Folder selectedFolder = getSelectedFolder(hierarchy);
                        updateFolders(hierarchy, selectedFolder);
                    }
                }
            });
        } else {
            // Full tree data received -> we have the data to refresh the spinner
            Utility.Log.v(TAG, "loadFolderList() root already loaded");
            Folder selectedFolder = getSelectedFolder(hierarchy);
            updateFolders(hierarchy, selectedFolder);
        }
    }

    /**
     * Always requests a refresh and also fills the spinner at once from any cached hierarchy. The
     * spinner can therefore update twice: now, and again when the listener fires. The given folder
     * is preselected instead of the timer's folder.
     */
    protected void loadFolderList(final Folder selectedFolder) {
        Utility.Log.v(TAG, "loadFolderList(final Folder selectedFolder)");
        RecordingsManager.FolderListener folderListener = new RecordingsManager.FolderListener() {
            @Override
            public void onFolderChanged(Folder hierarchy) {
                Utility.Log.v(TAG, "onFolderChanged: got updated hierarchy -> update");
                // hierarchy may be null here; updateFolders returns early in that case.
                updateFolders(hierarchy, selectedFolder);
            }
        };

        RecordingsManager recordingsManager = PrivirelApplication.getInstance().getRecordingsManager();
        recordingsManager.updateFolderHierarchy(folderListener);

        Folder hierarchy = recordingsManager.getFolderHierarchy();
        if (hierarchy != null) {
            updateFolders(hierarchy, selectedFolder);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_new_folder_button:
                onAddNewFolderClicked();
                break;
            case R.id.popup_cancel_button:
                dismiss();
                break;
            case R.id.wildcard_pattern_help: {
                // The pattern help is a non-focusable drop-down anchored under the help icon and
                // shifted 15 px up. Any touch reaching it, including outside touches since it is
                // outside-touchable, is consumed and closes it.
                View popupView = mInflater.inflate(R.layout.timer_pattern_help_popup, null);
                popup = new PopupWindow(popupView);

                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(true);
                popup.setTouchable(true);
                popup.setFocusable(false);
                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popup.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (popup != null) {
                            popup.dismiss();
                        }
                        return true;
                    }
                });
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popup = null;
                    }
                });
                popup.showAsDropDown(patternHelp, 0, -15);
            }
            break;
            // This is the last case, so falling out of the switch needs no break.
            case R.id.wildcard_popup_match_count: {
                showWildcardMatchesPopup();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // initialize is given the timer_popup layout. Every lookup below searches
        // mParentViewGroup.
        initialize(inflater, container, R.layout.timer_popup);

        dialogTitle = mParentViewGroup.findViewById(R.id.dialog_title);
        IconButton cancel = mParentViewGroup.findViewById(R.id.popup_cancel_button);
        cancel.setOnClickListener(this);

        errorField = mParentViewGroup.findViewById(R.id.rec_popup_error_txt);

        wildcardField = mParentViewGroup.findViewById(R.id.rec_popup_cont_textedit);
        continuousRecordingContainer = mParentViewGroup.findViewById(R.id.record_continuously_container);
        // setWildcardVisibility tolerates this second container being null, unlike the first.
        continuousRecordingContainer2 = mParentViewGroup.findViewById(R.id.record_continuously_container2);
        recordButton = mParentViewGroup.findViewById(R.id.popup_record_button);
        // The record button starts disabled; afterTextChanged enables it once the pattern reaches
        // three characters.
        recordButton.setEnabled(false);

        addFolderButton = mParentViewGroup.findViewById(R.id.add_new_folder_button);
        addFolderButton.setOnClickListener(this);

        patternHelp = mParentViewGroup.findViewById(R.id.wildcard_pattern_help);
        patternHelp.setOnClickListener(this);

        folderSpinner = mParentViewGroup.findViewById(R.id.rec_popup_folder_spinner);
        folderSpinnerAdapter = new FolderSpinnerAdapter(getContext());
        folderSpinner.setAdapter(folderSpinnerAdapter);

        removeRecording = mParentViewGroup.findViewById(R.id.rec_popup_remove_recording);
        wildcardMatches = mParentViewGroup.findViewById(R.id.wildcard_popup_match_count);

        guideline1 = mParentViewGroup.findViewById(R.id.guideline1);

        wildcardField.addTextChangedListener(this);
        wildcardMatches.setOnClickListener(this);

        weekDaysSpinner = mParentViewGroup.findViewById(R.id.weekdays);
        weekDaysSpinner.setAdapter(new WeekDaysSpinnerAdapter(requireContext()));

        return mParentViewGroup;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels a pending match-count lookup so it cannot run after the dialog closes.
        handler.removeCallbacks(updateOperation);
        super.onDismiss(dialog);
    }



    /**
     * Creates the named folder under parentFolder through the REST API. On the main thread it then
     * reloads the spinner with the new folder selected and posts an Added FolderListUpdatedEvent
     * carrying the parent and the new folder. A null parent shows a folder-creation error popup
     * instead. Request errors are swallowed by the empty handler.
     */
    @Override
    public void onFolderNameDefined(final FolderNameDialog.FolderOperation operation, final String name, final Folder parentFolder) {
        RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();

        Folder operatedFolder = parentFolder;
        if (operatedFolder == null) {
            ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_task_server_connection_title,
                    R.string.error_popup_folder_creation_failed);
            return;
        }

        {
            restAPI.addFolder(name, operatedFolder.getId(), null)
                    .delay(0, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(f -> {
                                loadFolderList(f);

                                EventBus eventBus = EventBus.getDefault();
                                eventBus.post(new FolderListUpdatedEvent(parentFolder, f, FolderListUpdatedEvent.UpdateType.Added));
                            },
                            th -> {});
        }
    }

    @Override
    public void onPause() {
        folderSpinner.onDetachedFromWindow();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only on small screens is the dialog widened, to 95% of the display width with wrapped
        // height. For example, a display 1080 px wide gives 1026 px.
        if (!getResources().getBoolean(R.bool.small_screen)) {
            return;
        }

        Dialog dialog = getDialog();
        Window window = Objects.requireNonNull(dialog).getWindow();
        if (window == null) {
            return;
        }
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = (int) (size.x * 0.95);

        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Strips a trailing " (n)" or " (S)" suffix, where n has one or two digits: "Movie (16)"
     * becomes "Movie". A null title yields an empty string, and a title without the suffix comes
     * back unchanged.
     */
    protected String removeAgeLimit(String title) {
        if (title == null) return "";
        try {
            title = title.replaceAll(" \\((\\d{1,2}|S)\\)$", "");
        } catch (Exception e) {
            // NOP
        }
        return title;
    }

    /**
     * Replaces the same suffix with "*", so "Movie (16)" becomes "Movie*". If the result is under
     * three characters, as "A (12)" gives "A*", the suffix becomes " (*" instead, giving "A (*".
     * That meets the pattern's three-character minimum. A null title yields an empty string.
     */
    protected String replaceAgeLimitWithWildcard(String title) {
        if (title == null) return "";
        try {
            String wildcard = title.replaceAll(" \\((\\d{1,2}|S)\\)$", "*");
            if (wildcard.length() < 3) {
                wildcard = title.replaceAll(" \\((\\d{1,2}|S)\\)$", " (*");
            }
            return wildcard;
        } catch (Exception e) {
            // NOP
        }
        return title;
    }

    /**
     * The adapter treats an empty collection as every day selected.
     */
    protected void setActiveWildcardDays(Collection days) {
        WeekDaysSpinnerAdapter adapter = (WeekDaysSpinnerAdapter)weekDaysSpinner.getAdapter();
        adapter.setActive(days);
    }

    protected void setErrorText(String text) {
        errorField.setText(text);
        errorField.setVisibility(View.VISIBLE);
    }

    protected void setTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    protected void setWildcardVisibility(int visibilty) {
        continuousRecordingContainer.setVisibility(visibilty);
        if (continuousRecordingContainer2 != null) {
            continuousRecordingContainer2.setVisibility(visibilty);
        }
    }

    protected void showWildcardMatchesPopup() {
        String pattern = wildcardField.getText().toString();

        // The matching-recordings list opens only while visible, with at least one counted match
        // and a pattern of at least three characters.
        boolean show = isVisible() && timerInterface.getMatchCount() > 0 && pattern.length() >= 3;
        if (show) {
            MatchingRecordingsPopup dialog = MatchingRecordingsPopup.newInstance(pattern, (int) timerInterface.getChannelId());
            dialog.showDialog(getChildFragmentManager());
        }
    }

    protected void updateWildcardMatchCount(int channelId) {
        // Channel 0 skips the lookup, leaving the previous count in place.
        if (channelId == 0) {
            return;
        }

        String pattern = wildcardField.getText().toString();
        PrivirelApplication.getInstance().getEpgImpl().getWildcardMatches(pattern, channelId)
                .subscribe(programs -> {
                            // A late result for a hidden fragment is dropped, so timerInterface is
                            // not updated.
                            if (isVisible() == false) {
                                // fragment is not visible anymore and it is safe to ditch
                                // this update
                                return;
                            }

                            // A null result counts as zero matches. Lookup errors are ignored by
                            // the empty handler.
                            int matchCount = programs != null ? ((List) programs).size(): 0;
                            timerInterface.matchCountUpdated(matchCount);
                        },
                        th -> {});
    }

    /**
     * Notified from afterTextChanged whenever the pattern falls below three characters.
     */
    protected interface TextChangeListener {
        void tooShortRule();
    }

    /**
     * Implemented for the subclass. It supplies the timer's channel, folder, title and last match
     * count, and receives new counts and requests to refresh the record button.
     */
    protected interface TimerInterface {
        void matchCountUpdated(int count);
        int getMatchCount();
        void updateRecordButtonState();
        long getChannelId();
        long getFolderId();

        String getTitle();
    }
}
