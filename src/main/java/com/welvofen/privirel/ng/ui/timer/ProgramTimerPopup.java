/*
 * Dialog fragment that lets the user schedule, change or cancel a recording for one program,
 * either as a single timer or as a continuous rule built from wildcard text. newInstance puts the
 * program and a screen label into the arguments bundle, and onCreate reads them back. onCreateView
 * looks up any existing recording, presets the checkbox, wildcard field and remove button from it,
 * and fixes programTimerType. onClick compares that type and the recording state with the current
 * checkbox to pick one TimerManager call: add, convert either way, update the rule or remove. Each
 * call's listener shows an error popup for known failures and otherwise closes the dialog when
 * canDismiss allows, while fields such as wildcardField and recordButton come from TimerPopupBase.
 */
package com.welvofen.privirel.ng.ui.timer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerOperationResult;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;
import java.util.Set;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Folder;
import privirel.ng.data.RestProgram;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;

public class ProgramTimerPopup extends TimerPopupBase implements TimerPopupBase.TimerInterface, View.OnClickListener {
	private static final String TAG  = "ProgramTimerPopup";
	/**
	 * Kind of timer the popup opened with, set once in onCreateView: NewTimer when no recording
	 * exists, otherwise single or continuous according to the recording's wildcard flag.
	 */
	private enum ProgramTimerType {
		NewTimer,
		SingleRecording,
		ContinuousRecording,
	};

	private CheckBox       wildcardCheckBox;
	private RestProgram   program;

	private ImageView       channelIcon = null;

	/**
	 * Last wildcard match count, stored by matchCountUpdated and returned by getMatchCount; it is
	 * zero until the first update.
	 */
	private int            matchCount;
	private ProgramTimerType programTimerType;

	/**
	 * Screen label from the arguments bundle, passed to the add and remove calls and to the
	 * tutorial.
	 */
	private String screenView;

	/**
	 * Registers itself as timerInterface, so TimerPopupBase can reach the channel, folder, match
	 * count and title callbacks implemented here.
	 */
	public ProgramTimerPopup() {
		timerInterface = this;
	}

	/**
	 * A null wildcard creates a single timer; otherwise a continuous rule is made for the
	 * program's channel with the base class's active days. Known error results show a popup and
	 * leave the dialog open so the user can adjust, and any other result closes it if canDismiss
	 * allows.
	 */
	private void addTimer(Folder folder, final String wildcard) {
		if(wildcard == null) {

			TimerManager.getInstance().addTimer(program, folder, new TimerManager.OnOperationCompletedListener() {
				@Override
				public void onCompleted(TimerOperationResult result) {
					// The string code is checked before the numeric 507 code, and each maps to its
					// own message.
					if(result.isError("already_ended")) {
						ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.error_program_has_already_ended);
					} else if(result.isError(507)) {
						ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.error_popup_quota_exceeded);
					} else {
						if(canDismiss()) {
							dismiss();
						}
					}
				}
			}, screenView);

		} else {
			int channelId = program.getChannelId();
			TimerManager.getInstance().addWildcard(wildcard, channelId, folder, getActiveWildcardDays(), new TimerManager.OnOperationCompletedListener() {
				@Override
				public void onCompleted(TimerOperationResult result) {
					// Result codes 400, 507 and 422 map in turn to the invalid-wildcard,
					// quota-exceeded and rule-exists messages.
					if(result.isError(400)) {
						ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.err_invalid_wildcard);
					} else if(result.isError(507)) {
						ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.error_popup_quota_exceeded);
					} else if(result.isError(422)) {
						ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.error_wildcard_exists);
					} else {
						if(canDismiss()) {
							dismiss();
						}
					}
				}
			}, screenView);
		}
	}

	/**
	 * Looks up the timer in TimerManager by program id first and falls back to the recording
	 * carried in the program object. A null result is what callers treat as no timer yet.
	 */
	private Recording getRecording() {
		long id = program.getProgramId();
		Recording recording = TimerManager.getInstance().getTimer(id);
		if(recording == null) {
			recording = program.getRecording();
		}
		return recording;
	}

	/**
	 * The logo is loaded in one of two ways. If the channel list is already cached, it is loaded
	 * at once. Otherwise the listener loads it once the list arrives, unless the popup has been
	 * closed by then. On error the icon stays as it was.
	 */
	private void loadChannelIcon() {
		ChannelManager channelManager = PrivirelApplication.getInstance().getChannelManager();
		List<Channel> channelList = channelManager.getChannels(new ChannelManager.ChannelListListener() {

			@Override
			public void onChannelListAvailable() {
				if(!isAdded()) return;
				SolidBackgroundTransformation transform = new SolidBackgroundTransformation(getResources().getColor(R.color.channel_logo_background));
				AppUtility.loadChannelLogo(program.getChannelId(), channelIcon, null, getContext(), transform);
				channelIcon.setVisibility(View.VISIBLE);
			}
			@Override
			public void onChannelListError() {}

		}, 2);

		if(channelList != null) {
			SolidBackgroundTransformation transform = new SolidBackgroundTransformation(getResources().getColor(R.color.channel_logo_background));
			AppUtility.loadChannelLogo(program.getChannelId(), channelIcon, null, getContext(), transform);
			channelIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only loads the folder list, and skips even that when no program came in the arguments.
	 */
	private void loadProgramDetails() {
		if(program == null) {
			return;
		}
		loadFolderList();
	}

	/**
	 * Arguments go into a Bundle under the keys onCreate reads back, so a fragment recreated by
	 * the system gets the same program and screen label.
	 */
	public static ProgramTimerPopup newInstance(RestProgram program, String screenView) {
		ProgramTimerPopup frag = new ProgramTimerPopup();
		Bundle args = new Bundle();
		args.putParcelable("program", program);
		args.putString("screen", screenView);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * With no timer it simply closes. A wildcard timer is removed only after the user confirms in
	 * a dialog that quotes the rule, while a single timer is removed at once by program id. The
	 * dialog closes only on success, so a failed removal keeps it open.
	 */
	private void removeTimer() {
		final Recording timer = getRecording();
		if(timer == null) {
			dismiss();
			return;
		}

		final TimerManager.OnOperationCompletedListener listener = new TimerManager.OnOperationCompletedListener() {
			@Override
			public void onCompleted(TimerOperationResult result) {
				if(result.isSuccess()) {
					if(canDismiss()) {
						dismiss();
					}
				}
			}
		};
		ConfirmationDialog.ConfirmationDialogListener<Void> confirm = new ConfirmationDialog.ConfirmationDialogListener<Void>() {
			@Override
			public void onUserConfirmed(Void arg) {
				TimerManager.getInstance().removeWildcard(timer, listener, screenView);
			}

			@Override
			public void onUserCanceled() {}
		};

		if(timer.isWildcard()) {
			String rule = timer.getRule();
			// A missing rule appears as empty text in the confirmation message, not as the word
			// null.
			if(rule == null) {
				rule = "";
			}
			String text = getContext().getString(R.string.confirm_cancel_wildcard_rule_text, rule);
			new ConfirmationDialog.Builder(getContext())
			                      .setTitle(R.string.confirm_remove_wildcard_rule_title)
			                      .setText(text)
			                      .setOkButtonText(R.string.recs_delete_ok_button)
			                      .setOkButtonBg(R.drawable.action_delete_background)
			                      .setListener(confirm)
			                      .build()
			                      .show();
		} else {
			TimerManager.getInstance().removeTimer(program.getProgramId(), listener, screenView);
		}
	}

	/**
	 * Turns the existing single timer for this program into a continuous rule with the given
	 * wildcard, folder and active days. The folder must be non-null; onClick returns early when
	 * none is selected.
	 */
	private void timerToWildcard(Folder folder, final String wildcard) {
		long id = program.getProgramId();
		int channelId = program.getChannelId();
		long folderId = folder.getId();
		Set<WildcardRule.Day> days = getActiveWildcardDays();
		TimerManager.getInstance().convertTimerToWildcard(id, wildcard, channelId, folderId, days, new TimerManager.OnOperationCompletedListener() {
			@Override
			public void onCompleted(TimerOperationResult result) {
				if(result.isError(400)) {
					ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.err_invalid_wildcard);
				} else if(result.isError(507)) {
					ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.error_popup_quota_exceeded);
				} else {
					if(canDismiss()) {
						dismiss();
					}
				}				
			}
		});
	}

	/**
	 * Sends the current field text, folder, channel and active days as the new rule for the
	 * existing wildcard timer. The dialog closes only on success, and no error popup is shown
	 * here.
	 */
	private void updateWildcardRule(Folder folder) {

		int channelId = program.getChannelId();
		final String wildcard = wildcardField.getText().toString();
		long folderId = folder.getId();

		Recording timer = getRecording();

		TimerManager.getInstance().modifyWildcardRule(timer, wildcard, folderId, channelId, getActiveWildcardDays(), new TimerManager.OnOperationCompletedListener() {
			@Override
			public void onCompleted(TimerOperationResult result) {
				if(result.isSuccess()) {
					if(canDismiss()) {
						dismiss();
					}
				}
			}
		});
	}

	/**
	 * Turns the rule behind this program back into a single timer in the chosen folder, with the
	 * same error messages as the single-timer branch of addTimer.
	 */
	private void wildcardToTimer(Folder folder) {
		long id = program.getProgramId();
		long folderId = folder.getId();
		TimerManager.getInstance().convertWildcardToTimer(id, folderId, new TimerManager.OnOperationCompletedListener() {
			@Override
			public void onCompleted(TimerOperationResult result) {
				if(result.isError("already_ended")) {
					ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.error_program_has_already_ended);
				} else if(result.isError(507)) {
					ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_timer_add_failed, R.string.error_popup_quota_exceeded);
				} else {
					if(canDismiss()) {
						dismiss();
					}
				}
			}
		});
	}

	
	/**
	 * Returns 0 when no program is set.
	 */
	@Override
	public long getChannelId() {
		if(program != null) {
			return program.getChannelId();
		}
		return 0;
	}


	
	/**
	 * Folder of the existing timer, or 0 when there is no program or no recording.
	 */
	@Override
	public long getFolderId() {
		long folderId = 0;
		if(program == null) {
			return folderId;
		}
		Recording rec = getRecording();
		if(rec != null) {
			folderId = rec.getFolderId();
		}
		return folderId;
	}


	
	@Override
	public int getMatchCount() {
		return matchCount;
	}


	
	@Override
	public String getTitle() {
		return program.getName();
	}


	
	/**
	 * The count is always stored but shown only while the continuous checkbox is checked. Example:
	 * with the box checked and i = 5, the label shows the matching_recordings text formatted with
	 * 5.
	 */
	@Override
	public void matchCountUpdated(int i) {
		matchCount = i;
		if(wildcardCheckBox.isChecked()) {
			wildcardMatches.setVisibility(View.VISIBLE);
			wildcardMatches.setText(getContext().getResources().getString(R.string.matching_recordings, i));
		}
	}

	/**
	 * Clicks other than the record button are handled first. The checkbox toggles the wildcard
	 * section, the remove button starts removal, and any other view goes to the base class, so
	 * only the record button reaches the scheduling logic below.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() != R.id.popup_record_button) {
			if(v.getId() == R.id.rec_popup_continuous_checkbox) {
				CheckBox checkBox = (CheckBox) v;
				clearErrorText();
				if(checkBox.isChecked()){
					setWildcardVisibility(View.VISIBLE);
					wildcardMatches.setVisibility(View.VISIBLE);
					// Checking the box requests a fresh match count for the program's channel.
					updateWildcardMatchCount(program.getChannelId());
				} else {
					setWildcardVisibility(View.GONE);
					wildcardMatches.setVisibility(View.GONE);
					// Unchecking hides the field, so the soft keyboard opened for it is closed as
					// well.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(wildcardField.getWindowToken(), 0);
				}
				return;
			}
			else if(v.getId() == R.id.rec_popup_remove_recording) {
				removeTimer();
				return;
			}
			super.onClick(v);
			return;
		}

		ChannelManager manager = PrivirelApplication.getInstance().getChannelManager();
		int channelId = program.getChannelId();
		Channel channel = manager.getChannelData(channelId, null);
		
		// Unknown channel data (null) does not block recording; only a channel known to be
		// non-recordable stops it with a popup.
		if(channel != null && !channel.isRecordable()) {
			ErrorPopup.showErrorPopup(getContext(), R.string.error_popup_task_server_connection_title, R.string.error_channel_not_recordable);
			return;
		}

		Folder folder = getCurrentlySelectedFolder();

		// Nothing happens until a folder is selected.
		if(folder == null) {
			return;
		}

		String wildcard = null;
		Recording recording = null;
		if(program != null) {
			recording = getRecording();
		}
		// A missing recording counts as scheduled.
		Recording.RecordingState recordingState = recording != null ? recording.getState() : Recording.RecordingState.scheduled;

		// Conversions apply only to scheduled or ongoing timers. A continuous timer whose box is
		// now unchecked becomes a single timer, and a single timer whose box is now checked
		// becomes a rule built from the field text.
		if(recordingState == Recording.RecordingState.scheduled ||
		   recordingState == Recording.RecordingState.ongoing) {
			if(programTimerType == ProgramTimerType.ContinuousRecording && !wildcardCheckBox.isChecked()) {
				Utility.Log.v(TAG, "onClick: wildcard to single timer");
				wildcardToTimer(folder);
				return;
			}
			if(programTimerType == ProgramTimerType.SingleRecording && wildcardCheckBox.isChecked()) {
				Utility.Log.v(TAG, "onClick: single timer to wildcard");
				if(wildcardCheckBox.isChecked()) {
					wildcard = wildcardField.getText().toString();
				}
				timerToWildcard(folder, wildcard);
				return;
			}
		}

		// From here, any wildcard recording, whatever its state, is updated in place with the
		// current field text.
		if(recording != null && recording.isWildcard()) {
			Utility.Log.v(TAG, "onClick: update wildcard");
			updateWildcardRule(folder);
			return;
		}

		Utility.Log.v(TAG, "onClick: create timer or update single timer");

		// Otherwise a new timer is added. Example: with the box unchecked, wildcard stays null, so
		// addTimer takes its single-timer branch.
		if(wildcardCheckBox.isChecked()) {
			wildcard = wildcardField.getText().toString();
		}

		addTimer(folder, wildcard);
	}

	/**
	 * Reads back the arguments written by newInstance. getArguments must not be null here, so the
	 * fragment has to be created through newInstance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);

		Bundle bundle = getArguments();
		program = (RestProgram) bundle.getParcelable("program");

		screenView = bundle.getString("screen");		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/* This should be called BEFORE referencing GUI elements */
		super.onCreateView(inflater, container, savedInstanceState);

		// This class handles clicks on the checkbox and the record and remove buttons; other views
		// fall through to super.onClick.
		wildcardCheckBox = (CheckBox) mParentViewGroup.findViewById(R.id.rec_popup_continuous_checkbox);
		wildcardCheckBox.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		removeRecording.setOnClickListener(this);

		// The channel comes from the program, so the channel picker and its title are hidden and
		// the picker is disabled.
		mParentViewGroup.findViewById(R.id.rec_popup_channel_spinner_title).setVisibility(View.GONE);
		mParentViewGroup.findViewById(R.id.rec_popup_channel_spinner).setVisibility(View.GONE);

		mParentViewGroup.findViewById(R.id.rec_popup_channel_spinner).setEnabled(false);

		dialogTitle.setText(program.getName());
		channelIcon = (ImageView) mParentViewGroup.findViewById(R.id.dialog_title_icon);

		Recording recording = getRecording();
		// With no recording, recordingFinished stays true, and the remove-button check below then
		// treats the popup as new.
		boolean recordingFinished = true;

		if(recording != null) {
			recordingFinished = recording.getState() == Recording.RecordingState.finished;
		}

		// Set button default state
		if(recording != null && (recording.isWildcard())) {
			wildcardCheckBox.setChecked(true);
			String wildcardRule;
			// Without a stored rule, the field is prefilled from the program name through
			// replaceAgeLimitWithWildcard.
			if(recording.getRule() == null) {
				wildcardRule = replaceAgeLimitWithWildcard(program.getName());
			} else {
				wildcardRule = recording.getRule();
			}
			wildcardField.append(wildcardRule);

			// The rule's days are restored only when TimerManager knows the rule id; otherwise the
			// base class's days remain.
			if(recording.getRuleId() != null) {
				WildcardRule rule = TimerManager.getInstance().getWildcardRule(recording.getRuleId());
				if(rule != null) {
					setActiveWildcardDays(rule.getDays());
				}
			}
			setWildcardVisibility(View.VISIBLE);
		} else if(program.isEnded()) {
			wildcardCheckBox.setChecked(true);
			wildcardField.append(replaceAgeLimitWithWildcard(program.getName()));
			setWildcardVisibility(View.VISIBLE);
		} else {
			// Default for a program with no timer is a single recording. The field is still
			// prefilled but hidden, so checking the box later shows a ready rule.
			wildcardCheckBox.setChecked(false);
			wildcardField.append(replaceAgeLimitWithWildcard(program.getName()));
			setWildcardVisibility(View.GONE);
		}

		// The remove button is hidden when there is nothing to remove: no recording, or a finished
		// single timer. Example: a finished single recording opens as if new, with no remove
		// button.
		if(recording == null || (!recording.isWildcard() && recordingFinished)) {
			if(wildcardCheckBox.isChecked()) {
				wildcardMatches.setVisibility(View.VISIBLE);
				updateWildcardMatchCount(program.getChannelId());
			}
			removeRecording.setVisibility(View.GONE);
			if(guideline1 != null) {
				// On small screens the guideline is set to 0 percent once the remove button is
				// hidden.
				if(getResources().getBoolean(R.bool.small_screen)) { 
					guideline1.setGuidelinePercent(0f);
				}
			}
			
		} else {
			removeRecording.setVisibility(View.VISIBLE);
			if(recording.isWildcard()) {
				wildcardCheckBox.setChecked(true);
				wildcardMatches.setVisibility(View.VISIBLE);
				updateWildcardMatchCount(program.getChannelId());
			} else {
				wildcardCheckBox.setChecked(false);
				setWildcardVisibility(View.GONE);
				// For an active single timer the record button starts disabled.
				mParentViewGroup.findViewById(R.id.popup_record_button).setEnabled(false);
			}
			// Channel is not relevant
			folderSpinnerAdapter.setLoading(false);
			folderSpinnerAdapter.notifyDataSetChanged();
		}

		// The type is fixed here from the recording found at creation and does not follow the
		// checkbox; onClick compares the two to decide on a conversion.
		if(program != null && recording != null) {
			programTimerType = recording.isWildcard() ? ProgramTimerType.ContinuousRecording : ProgramTimerType.SingleRecording;
		} else {
			programTimerType = ProgramTimerType.NewTimer;
		}

		// Load stuff
		loadProgramDetails();
		loadChannelIcon();

		return mParentViewGroup;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Scheduled on every resume and anchored to the continuous-recording checkbox.
		TutorialManager.showTutorialDelayed(this,
				                            wildcardCheckBox,
				                            TutorialManager.TutorialId.RecordingDetailsContinuousRecording,
				                            R.string.tutorial_recording_details_continuous_recording,
				                            screenView);
	}

	/**
	 * Enables the record button with no check of the folder or the wildcard field.
	 */
	@Override
	public void updateRecordButtonState() {
		recordButton.setEnabled(true);
	}
}
