/*
 * Static helpers for recording actions in the UI. Adding a quick timer first checks that the
 * program's channel is recordable, then maps known failures to error popups. Recordings from a
 * playlist are checked so that at most one PIN prompt covers them. Restricted play icons map to
 * explanatory dialogs, and program details open as a dialog on tablets or as a separate activity
 * otherwise. No state is kept here; channels, folders and timers come from application-wide
 * managers.
 */
package com.welvofen.privirel.ng.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerOperationResult;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.epg.DetailsPaneActivity;
import com.welvofen.privirel.ng.ui.recordings.PinDialog;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.player.RecordingPlayability;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import privirel.ng.data.Channel;
import privirel.ng.data.Folder;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

public abstract class RecordingUtil {
	
	public static void addQuickTimer(
			final Context context,
			final Program program,
			final TimerManager.OnOperationCompletedListener listener,
			final String remoteTraceId){
		// A null program or a channel that is not recordable ends the call here, so the listener
		// is never called; the recordability check itself shows the popup.
		if(program != null && checkProgramRecordable(context, program)){
			TimerManager.getInstance().addTimer(program, 0L, new TimerManager.OnOperationCompletedListener() {
				
				@Override
				public void onCompleted(TimerOperationResult result) {
					if(result.isError("already_ended")){
						ErrorPopup.showErrorPopup(context, R.string.error_popup_timer_add_failed,
								R.string.error_program_has_already_ended);
					}
					else if (result.isError("already_exists")) {
						ErrorPopup.showErrorPopup(context, R.string.error_popup_timer_add_failed,
								R.string.error_popup_timer_already_exists);
					}
					// 507: insufficient storage
					else if (result.isError(507)) {
						ErrorPopup.showErrorPopup(context, R.string.error_popup_timer_add_failed,
								R.string.error_popup_quota_exceeded);
					}
					// The caller's listener runs after any popup, for success and for every error,
					// including errors that match none of the cases above.
					if(listener != null){
						listener.onCompleted(result);
					}
				}
				
			}, remoteTraceId);
		}
	}
	
	public static void addQuickTimer(
			final Context context,
			final Program program,
			final String remoteTraceId) {
		addQuickTimer(context, program, null, remoteTraceId);
	}
	
	
	public static void checkPinCodesForPlaylist(Context context, Playlist playlist, PinDialog.PinDialogListener listener) {
		List<Recording> recordings = new ArrayList<Recording>();
		for (int i = 0; i < playlist.getCount(); i++) {
			Playable p = playlist.getItem(i);
			if (p instanceof Recording) {
				recordings.add((Recording)p);
			}
		}
		// The collected recordings are passed on as a fixed-size list, and any other playlist
		// items are ignored.
		checkPinCodesForRecordings(context, Arrays.asList(recordings.toArray(new Recording[recordings.size()])), listener);
	}
	
	/**
	 * One PIN prompt may cover only one protected folder. Recordings in folders A (protected), A
	 * and B (unprotected) give one prompt for A. Recordings in protected folders A and C show an
	 * information dialog instead, and the listener is not called.
	 */
	public static void checkPinCodesForRecordings(Context context, List<Recording> recordings, PinDialog.PinDialogListener listener) {
		Folder restingPinFolder = null;
		RecordingsManager recordingsManager = PrivirelApplication.getInstance().getRecordingsManager();
		for (Recording r : recordings) {
			// Null recordings and recordings without a folder are skipped, as are folders the
			// manager does not know or that have no PIN.
			Long id = r != null ? r.getFolderId() : null;
			if (id != null) {
				Folder currentPinFolder = recordingsManager.getFolder(r.getFolderId());
				if (currentPinFolder == null || !currentPinFolder.isPinProtected()) {
					continue;
				} else if (restingPinFolder == null) {
					restingPinFolder = currentPinFolder;
					continue;
				} else if (restingPinFolder.getId() != currentPinFolder.getId()) {
					// The information dialog needs a support fragment manager, so a plain context
					// gets no dialog but still returns.
					if (context instanceof FragmentActivity) {
						DialogUtil.displayInformationDialog(
								context,
								((FragmentActivity)context).getSupportFragmentManager(),
								R.string.error_popup_task_server_connection_title , R.string.pin_batch_operation_multiple_protected);
					}
					return;
				}
			}
		}
		if (restingPinFolder != null) {
			new PinDialog(context, RestAPI.PinAction.CheckRecording, restingPinFolder, listener).show();
		} else {
			listener.onPinActionComplete(null); // Signal that a check should not be done.
		}
	}
	
	
	public static boolean checkProgramRecordable(
			final Context context,
			final int channelId,
			boolean showPopup){
		// An unknown channel gives false without a popup, even when showPopup is true.
		Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(channelId, null);
		if(channel != null) {
			if(channel.isRecordable()){
				return true;
			}
			else if(showPopup){
				ErrorPopup.showErrorPopup(context, R.string.error_popup_task_server_connection_title,
						R.string.error_channel_not_recordable);
			}
		}
		return false;
	}
	public static boolean checkProgramRecordable(
			final Context context,
			final RestProgram program){
		// This overload always asks for a popup when the channel is not recordable, which
		// addQuickTimer relies on.
		if(program != null){
			return checkProgramRecordable(context, program.getChannelId(), true);
		}
		return false;
	}
	
	
	public static void displayRecordingPlaybackPreventionDialog(Context context, int id){
		// Only the restricted play drawables map to a dialog; any other resource id does nothing.
		if(id == R.drawable.button_play_mobile_restricted_selector || id == R.drawable.ic_play_restricted_mobile){
			displayRecordingPlaybackPreventionDialog(context, RecordingPlayability.MobileRestricted);
		}
		else if(id == R.drawable.button_play_casting_restricted_selector || id == R.drawable.ic_play_cc_restricted){
			displayRecordingPlaybackPreventionDialog(context, RecordingPlayability.CastingRestricted);
		}
	}
	public static void displayRecordingPlaybackPreventionDialog(Context context, RecordingPlayability playability) {
		int title = R.string.error_popup_recording_not_playable_on_device_title;
		int description = R.string.error_popup_recording_not_playable_on_device_text;
		
		// MobileRestricted keeps the default device texts. Any value other than these two,
		// including null, returns below without a popup.
		if(RecordingPlayability.MobileRestricted.equals(playability)){
			
		}
		else if(RecordingPlayability.CastingRestricted.equals(playability)){
			title = R.string.cc_unsupported_type_title;
			description = R.string.error_popup_casting_not_allowed_text;
		}
		else{
			return;
		}
		
		ErrorPopup.showErrorPopup(context, title, description);
	}
	
	
	public static void openDetails(
		boolean isTablet,
		Context context,
		int channelId,
		FragmentManager fragmentManager){
		// A placeholder program carries only the channel id and localized no-program texts, and it
		// opens with time 0 and no EPG refresh.
		Program empty = new Program();
		empty.setName(context.getResources().getString(R.string.epg_no_program));
		empty.setDescription(context.getResources().getString(R.string.details_no_description));
		empty.setChannelId(channelId);
		openDetails(isTablet, context, 0L, empty, false, false, fragmentManager);
	}
	public static void openDetails(
			boolean isTablet,
			Context context,
			long currentTime,
			Program program,
			boolean isEpg,
			FragmentManager fragmentManager){
		// Program is passed as a RestProgram, so this forwards to the full overload with the
		// unlocked thumbnail off.
		openDetails(isTablet, context, currentTime, program, isEpg, false, fragmentManager);
	}
	public static void openDetails(
			boolean isTablet,
			Context context,
			long currentTime,
			RestProgram program,
			boolean isEpg,
			FragmentManager fragmentManager){
		openDetails(isTablet, context, currentTime, program, isEpg, false, fragmentManager);
	}
	public static void openDetails(
			boolean isTablet,
			Context context,
			long currentTime,
			RestProgram program,
			boolean isEpg,
			boolean showUnlockedThumb,
			FragmentManager fragmentManager) {
		// On tablets, the details open as a dialog on the given fragment manager. Otherwise they
		// open only when the context is a BaseActivity, and any other context does nothing.
		if (isTablet){
			DetailsPane dialog = DetailsPane.newInstance(true, false, showUnlockedThumb);
			dialog.setProgram(currentTime, program, isEpg);
			dialog.showDialog(fragmentManager);
		}
		else if(context instanceof BaseActivity){
			Intent detailsIntent = new Intent(context.getApplicationContext(), DetailsPaneActivity.class);
			// The currentTime value goes under the program-id key, and the activity reads these
			// four extras by their exact names.
			detailsIntent.putExtra("key_program_id", currentTime);
			// The program must implement Parcelable to go into the intent, or this cast throws
			// ClassCastException.
			detailsIntent.putExtra("key_program", (Parcelable) program);
			detailsIntent.putExtra("key_force_update", isEpg);
			detailsIntent.putExtra("key_show_unlocked_thumb", showUnlockedThumb);
			((Activity)context).startActivityForResult(detailsIntent, 1);
		}
	}

	

}
