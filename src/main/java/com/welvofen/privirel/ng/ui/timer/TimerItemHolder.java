/*
 * Binds one timer row in a list, showing a recording's title, description, start date and time,
 * duration, channel logo and a record-button icon, and reacts to taps. getTimerView reuses a row's
 * view together with the holder stored in its tag, then calls update with the new item. The record
 * button opens ProgramTimerPopup for the recording, or a promotional dialog for basic users.
 * Tapping anywhere else in the row opens the program details. If the channel list arrives later,
 * the holder asks the adapter listener to redraw.
 */
package com.welvofen.privirel.ng.ui.timer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.ui.CustomTextView;
import com.welvofen.privirel.ng.ui.TextCutApproximator;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ng.ui.recordings.RecordingsFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;

import privirel.model.CredentialManager;
import privirel.model.TimeTools;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;

public class TimerItemHolder implements ChannelManager.ChannelListListener, View.OnClickListener {

	/**
	 * Set again on each bind by getTimerView, and used to shorten the description to one line.
	 */
	private TextCutApproximator descCutApproximator;
	
	private TextView date;
	private TextView time;
	private TextView duration;

	/**
	 * Patterns come from string resources and use the app locale; they are created once per
	 * holder.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;

	private ImageView recordButton;
	
	private ImageView channelLogo;

	private TimerItem data;
	
	private CustomTextView title;
	private CustomTextView description;
	
	private Context context;
	private FragmentManager fm;

	private TimerAdapterListener listener;

	public TimerItemHolder(Context context, View view, TimerAdapterListener listener, FragmentManager fm) {
		this.context = context;
		this.listener = listener;
		this.fm = fm;

		title = (CustomTextView) view.findViewById(R.id.timer_title);
		description = (CustomTextView) view.findViewById(R.id.timer_description);

		date = (TextView) view.findViewById(R.id.timer_date);
		time = (TextView) view.findViewById(R.id.timer_time);
		duration = (TextView) view.findViewById(R.id.timer_duration);
		
		dateFormat = new SimpleDateFormat(context.getString(R.string.timer_item_date), PrivirelApplication.getLocale());
		timeFormat = new SimpleDateFormat(context.getString(R.string.timer_item_time), PrivirelApplication.getLocale());
		
		recordButton = (ImageView) view.findViewById(R.id.timer_record_button);
		
		channelLogo = (ImageView) view.findViewById(R.id.timer_channel_logo);
		
		recordButton.setOnClickListener(this);		
		view.setOnClickListener(this);

	}

	/**
	 * A row is inflated and given a new holder only when convertView is null. A recycled view
	 * keeps its holder, which is rebound to the new item on each call.
	 */
	public static View getTimerView(Context context, View convertView, ViewGroup parent, TimerItem item, TimerAdapterListener listener, TextCutApproximator descCutApproximator, FragmentManager fm) {

		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.timer_item, parent, false);
			convertView.setTag(new TimerItemHolder(context, convertView, listener, fm));
		}

		TimerItemHolder holder = (TimerItemHolder)convertView.getTag();
		holder.setDescCutApproximator(descCutApproximator);
		holder.update(item);

		return convertView;
	}

	/**
	 * Passes this holder as the listener, so if the channel list is not ready,
	 * onChannelListAvailable asks for a list redraw, and rebinding calls this method again.
	 */
	private void setChannelLogoUrl() {
		SolidBackgroundTransformation transform = new SolidBackgroundTransformation(context.getResources().getColor(R.color.channel_logo_background));
		AppUtility.loadChannelLogo(data.getRecording().getChannelId(), channelLogo, this, context, transform);
	}

	@Override
	public void onChannelListAvailable() {
		listener.notifyDataSetChanged();
	}

	@Override
	public void onChannelListError() {}
	
	@Override
	public void onClick(View v) {
		// Basic users get a promotional dialog instead of the timer popup.
		if(v == recordButton) {
			if(CredentialManager.getInstance(context).isBasicUser()) {
				DialogUtil.displayPromotionalInformationDialog(context);
			} else {

				// The recording is turned into a program and checked for recordability before the
				// popup opens with the recordings-view label.
				Program program = TimerPopupBase.convertToProgram(data.getRecording());

				if(RecordingUtil.checkProgramRecordable(context, program)) {
					ProgramTimerPopup.newInstance(program, "recordings-view").showDialog(fm);
				}
			}
		} else {
			// Details open only when the context is a FragmentActivity. The first argument is true
			// on screens that are not small.
			if(data.getRecording() != null && context instanceof FragmentActivity) {
				long id = data.getRecording().getProgramId();
				RecordingUtil.openDetails(!context.getResources().getBoolean(R.bool.small_screen), context, id, null, true, ((FragmentActivity)context).getSupportFragmentManager());
			}
		}
	}

	public void setDescCutApproximator(
			TextCutApproximator descCutApproximator) {
		this.descCutApproximator = descCutApproximator;
	}

	public void update(TimerItem item) {
		data = item;

		Recording probe = data.getRecording(); 

		boolean expanded = item.isExpanded();

		// The item's earlier single-line text is passed in and the result is stored back on the
		// item, so the cache follows the item rather than the recycled view.
		item.singleLineTitle = RecordingsFragment.singleLineSetText(title, probe.getName(), item.singleLineTitle, expanded, null);
		item.singleLineDescription = RecordingsFragment.singleLineSetText(description, probe.getDescription(), item.singleLineDescription, expanded, descCutApproximator);


		// A start time that falls today shows a fixed label in place of the date; the time is
		// shown in every case.
		if(TimeTools.getRelativeDay(probe.getStartTime()) == TimeTools.RelativeDay.Today) {
			date.setText(context.getString(R.string.timer_item_today));
		} else {
			date.setText(dateFormat.format(probe.getStartTime()));
		}

		time.setText(timeFormat.format(probe.getStartTime()));
		// The duration is kept in seconds and converted to milliseconds for formatting.
		duration.setText(AppUtility.getFormattedDuration(context, probe.getDurationInSeconds() * 1000));

		setChannelLogoUrl();

		// Rows whose channel cannot record hide the button entirely.
		if(!RecordingUtil.checkProgramRecordable(context, probe.getChannelId(), false)) {
			recordButton.setVisibility(View.GONE);
		} else {
			recordButton.setVisibility(View.VISIBLE);

			int res;

			// A null state means no timer and gets the off icon; otherwise the wildcard flag picks
			// the continuous or single icon.
			if(probe.getState() == null) {
				res = R.drawable.recording_single_off;
			} else {
				if(probe.isWildcard()) {
					res = R.drawable.recording_continuous;	
				} else {
					res = R.drawable.recording_single;	
				}
			}

			recordButton.setImageResource(res);

			if(res == R.drawable.button_recording_continuous_selector) {
				recordButton.setId(R.id.epg_continuous_recording);
			} else {
				recordButton.setId(R.id.epg_recording);
			}
		}

		// Expanded items wrap onto several lines, and all others are held to one line.
		if(expanded) {
			title.setSingleLine(false);
			description.setSingleLine(false);
		} else {
			title.setSingleLine(true);
			description.setSingleLine(true);
		}
	}
}
