/*
 * Popup for creating, editing or deleting a wildcard recording rule. newInstance packs the rule, a
 * create flag and the calling screen into arguments. onCreate reads them back and builds a working
 * copy of the rule, and onCreateView then fills the shared base views from that copy. Channels
 * load through ChannelManager, and the rule's channel is selected once the list arrives. The
 * record and remove buttons send add, modify or remove requests to TimerManager, which all share
 * one completion listener that either shows an error or closes the popup. onCreateView
 * dereferences the copy, so a rule argument must be supplied.
 */
package com.welvofen.privirel.ng.ui.timer;

import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.net.HttpURLConnection;
import java.util.List;

import privirel.ng.data.Channel;
import privirel.ng.data.Folder;
import privirel.ng.data.WildcardRule;

/**
 * Wildcard timer rule control popup.
 * <p>Used to add, change and remove a wildcard recording rule.</p>
 */
public class WildcardPopup extends TimerPopupBase implements AdapterView.OnItemSelectedListener,
        TimerPopupBase.TextChangeListener, TimerPopupBase.TimerInterface, View.OnClickListener {
    //Channel spinner view (combo box)
    private Spinner channelSpinner;
    //Channel spinner adapter
    private ChannelSpinnerAdapter channelSpinnerAdapter;
    //User modified wildcard rule
    private WildcardRule rule;
    //Original wildcard rule
    private WildcardRule origRule;
    //Do we create new rule?
    private boolean createNewRule;
    //Screen this popup was opened from
    private String screenView;

    /**
     * Registers this instance as the base class's timer interface and text change listener, so the
     * base class can read channel, folder, title and match count from here and report text edits
     * back.
     */
    public WildcardPopup() {
        super();

        timerInterface = this;
        setTextChangeListener(this);
    }

    /**
     * Method for creating new instance with correct arguments
     *
     * @param iRule            Wildcard rule to handle
     * @param iCreateNewRule   Should we create new rule
     * @param iFromScreenView  Where this popup has been called from
     * @return WildcardPopup Returns new wildcard popup instance
     */
    public static WildcardPopup newInstance(final WildcardRule iRule,
            final boolean iCreateNewRule, final String iFromScreenView) {
        // The keys put here must match the ones read back in onCreate.
        final WildcardPopup newWcPopup = new WildcardPopup();

        final Bundle args = new Bundle();
        args.putParcelable("wildcard_rule", iRule);
        args.putBoolean("create_new_rule", iCreateNewRule);
        args.putString("screen", iFromScreenView);
        newWcPopup.setArguments(args);
        return newWcPopup;
    }

    /**
     * Update channel list to channel spinner.
     *
     * @param channels Channel list
     */
    private void updateChannelList(final List<Channel> channels) {
        // The adapter must receive the list before updateChannels runs, because the selected
        // position is looked up inside the adapter.
        channelSpinnerAdapter.setChannels(channels);
        channelSpinnerAdapter.notifyDataSetChanged();
        updateChannels(channels);
    }

    /**
     * Update given channel list to channel spinner.
     *
     * @param channels Channel list to be shown on spinner
     */
    private void updateChannels(final List<Channel> channels) {
        // A null list leaves the spinner selection as it is.
        if (channels == null) {
            return;
        }

        Channel selectedChannel = null;

        // Searches linearly for the channel whose id equals the rule's channel id; if none
        // matches, selectedChannel stays null.
        for (Channel channel : channels) {
            if (channel.getChannelId() == rule.getChannelId()) {
                selectedChannel = channel;

                break;
            }
        }

        final int selectedPos = channelSpinnerAdapter.getObjectPosition(selectedChannel);

        // The selection changes only when the adapter reports a real position, so an unmatched
        // channel keeps the spinner's current item.
        if (selectedPos != -1) {
            channelSpinner.setSelection(selectedPos);
        }
    }

    @Override
    public long getChannelId() {
        // Reads the channel from the spinner rather than from the rule, so it reflects the user's
        // current choice; 0 is returned when the adapter gives no channel.
        final Channel channel = channelSpinnerAdapter
                .getChannel(channelSpinner.getSelectedItemPosition());

        return channel != null ? channel.getChannelId() : 0;
    }

    @Override
    public long getFolderId() {
        // Unlike getMatchCount, this reads the rule without a null check.
        return rule.getFolderId();
    }

    @Override
    public int getMatchCount() {
        return rule != null ? rule.getMatchCount() : 0;
    }

    @Override
    public String getTitle() {
        return wildcardField.getText().toString();
    }

    @Override
    public void matchCountUpdated(final int count) {
        // A count of -1 leaves the stored count unchanged, but the label is made visible and set
        // from the given count in either case.
        if (rule != null && count != -1) {
            rule.setMatchCount(count);
        }

        wildcardMatches.setVisibility(View.VISIBLE);
        wildcardMatches
                .setText(getContext().getResources().getString(R.string.matching_recordings, count));
    }

    @Override
    public void onClick(final View view) {
        // One listener serves add, modify and remove. A 400 maps to the invalid-wildcard message,
        // a 507 to the quota message, and a 422 that also carries "duplicate_wildcard" to the
        // rule-exists message. Any other result, including other errors, skips the popup and only
        // dismisses the popup when canDismiss allows.
        final TimerManager.OnOperationCompletedListener operationListener = (result) -> {
            int stringId = 0;

            if (result.isError(HttpURLConnection.HTTP_BAD_REQUEST)) {
                stringId = R.string.err_invalid_wildcard;
            } else if (result.isError(507)) { // HTTP status code 507 (INSUFFICIENT_STORAGE)
                stringId = R.string.error_popup_quota_exceeded;
            } else if (result.isError(422) && result.isError("duplicate_wildcard")) {
                stringId = R.string.error_wildcard_exists;
            } else {
                if (canDismiss()) {
                    dismiss();
                }

                return;
            }

            ErrorPopup.showErrorPopup(getContext(),
                    R.string.error_popup_timer_add_failed, stringId);
        };

        switch (view.getId()) {
            case R.id.popup_record_button:
                Channel singleChannel = (Channel) channelSpinner.getSelectedItem();

                // Without a selected channel no request is sent and the popup stays open.
                if (singleChannel == null) {
                    return;
                }

                Folder currentlySelectedFolder = getCurrentlySelectedFolder();
                String title = wildcardField.getText().toString();

                // A new rule is created from its title, channel, folder and days. An existing rule
                // is modified by the id of the working copy, so the original rule's id carries
                // through.
                if (createNewRule) {
                    TimerManager.getInstance().addWildcard(
                            title,
                            singleChannel.getChannelId(),
                            currentlySelectedFolder,
                            getActiveWildcardDays(),
                            operationListener,
                            screenView);
                } else {
                    TimerManager.getInstance().modifyWildcardRule(
                            rule.getId(),
                            title,
                            currentlySelectedFolder.getId(),
                            singleChannel.getChannelId(),
                            getActiveWildcardDays(),
                            operationListener);
                }

                break;

            case R.id.rec_popup_remove_recording:
                // The id and title are captured before the dialog opens, so the confirm callback
                // uses these values even if the rule changes later.
                final long ruleId = rule.getId();
                final String title1 = rule.getWildcard();

                final ConfirmationDialog.ConfirmationDialogListener<Void> listener =
                        new ConfirmationDialog.ConfirmationDialogListener<Void>() {
                            public void onUserCanceled() {
                                // Do nothing -> Close dialog
                            }

                            public void onUserConfirmed(Void val) {
                                TimerManager.getInstance()
                                        .removeWildcard(ruleId,
                                                operationListener,
                                                screenView);
                            }
                       };

                // A rule with no wildcard text shows an empty title in the confirmation message.
                String recordingTitle = title1 != null ? title1 : "";
                String msg = getContext()
                        .getString(R.string.confirm_cancel_wildcard_rule_text, recordingTitle);

                ConfirmationDialog confirmationDialog =
                        new ConfirmationDialog.Builder(getContext())
                            .setTitle(R.string.confirm_remove_wildcard_rule_title)
                            .setText(msg)
                            .setOkButtonText(R.string.recs_delete_ok_button)
                            .setOkButtonBg(R.drawable.action_delete_background)
                            .setListener(listener)
                            .build();

                confirmationDialog.show();

                break;

            default:
                // Any other clicked view is passed to the base class's handling.
                super.onClick(view);

                break;
        }
    }

    /**
     * {@inheritDoc}
     * <p>Ensures that the current wildcard is copied to keep user data stored in the dialog.</p>
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        origRule = args.getParcelable("wildcard_rule");
        createNewRule = args.getBoolean("create_new_rule");
        screenView = args.getString("screen");

        // Copies the rule by writing it to a Parcel, rewinding to position 0 and reading it back.
        // Without the rewind, reading would start at the end of the written data. Edits made to
        // rule therefore leave origRule untouched. When no rule argument is given, rule stays
        // null.
        if (origRule != null) {
            final Parcel parcel = Parcel.obtain();
            origRule.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            rule = new WildcardRule(parcel);
            parcel.recycle();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
            final Bundle savedInstanceState) {
        // The base call runs first; the button, field and group references used below are read
        // only after it returns.
        super.onCreateView(inflater, parent, savedInstanceState);

        recordButton.setOnClickListener(this);
        removeRecording.setOnClickListener(this);

        channelSpinner = mParentViewGroup.findViewById(R.id.rec_popup_channel_spinner);
        int titleRes = createNewRule
                ? R.string.timer_popup_new_rule_title : R.string.timer_popup_modify_rule_title;
        dialogTitle.setText(titleRes);

        // hide continuous recording from wildcard popup
        final View continuousLayout =
                mParentViewGroup.findViewById(R.id.rec_popup_continuous_checkbox_layout);
        // The shared layout's continuous-recording option is hidden because it does not apply to
        // wildcard rules.
        continuousLayout.setVisibility(View.GONE);

        // append adds the rule's wildcard after any text already in the field; this line requires
        // rule to be non-null.
        wildcardField.append(rule.getWildcard());
        setWildcardVisibility(View.VISIBLE);

        // setup day selectors for the rule
        setActiveWildcardDays(rule.getDays());

        //Update 'recording target folder' text view
        TextView targetFolderTxt =
                mParentViewGroup.findViewById(R.id.rec_popup_rec_to_folder_txt);
        targetFolderTxt.setText(R.string.wildcard_target_folder);

        //Init spinner adapter
        channelSpinnerAdapter = new ChannelSpinnerAdapter(getContext());
        channelSpinner.setAdapter(channelSpinnerAdapter);
        channelSpinner.setOnItemSelectedListener(this);

        // The portrait_only flag picks the shorter remove label for the button.
        boolean shortButtonText =
                getContext().getResources().getBoolean(R.bool.portrait_only);
        int removeAllStringId = shortButtonText
                ? R.string.remove_recording_button_short : R.string.remove_recording_rule_button;
        removeRecording.setText(removeAllStringId);
        recordButton.setText(R.string.rename_folder_button_text);

        wildcardMatches.setText(
                getContext().getResources().getString(R.string.matching_recordings,
                        rule.getMatchCount()));

        // The "not active" notice appears only when editing an existing rule that is inactive.
        if (!rule.isActive() && !createNewRule) {
            final View noActive = mParentViewGroup.findViewById(R.id.rec_popup_wildcard_not_active);
            noActive.setVisibility(View.VISIBLE);
        }

        // A new rule has nothing to remove and no match count yet, so both views are hidden. On
        // small screens the guideline moves to 0.
        if (createNewRule) {
            removeRecording.setVisibility(View.GONE);
            wildcardMatches.setVisibility(View.GONE);

            if (guideline1 != null && getResources().getBoolean(R.bool.small_screen)) {
                guideline1.setGuidelinePercent(0.f);
            }
        }

        loadFolderList();

        //Update channel list to spinner
        List<Channel> allChannels = PrivirelApplication.getInstance().getChannelManager()
                .getChannels(new ChannelManager.ChannelListListener() {
                    @Override
                    public void onChannelListAvailable() {
                        // When the list becomes available later, it is fetched again without a
                        // listener and pushed to the spinner the same way as the immediate result.
                        List<Channel> availableChannels = PrivirelApplication.getInstance()
                                .getChannelManager().getChannels(null, 2);
                        updateChannelList(availableChannels);
                    }

                    @Override
                    public void onChannelListError() {
                    }
                }, 2);

        // getChannels may return null when the list is not ready yet; in that case the listener
        // above fills the spinner later.
        if (allChannels != null) {
            updateChannelList(allChannels);
        }

        return mParentViewGroup;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Match counts are refreshed only while the label is shown, which is not the case for a
        // new rule until matchCountUpdated reveals it. For example, picking another channel while
        // editing requests a new count for that channel's id.
        if (wildcardMatches.isShown()) {

            updateWildcardMatchCount(channelSpinnerAdapter.getChannel(position).getChannelId());
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void tooShortRule() {
        // The too-short message is shown only when editing; a new rule gets no error text here.
        if (!createNewRule) {
            setErrorText(getContext().getString(R.string.record_error_too_short_wildcard));
        }
    }

    @Override
    public void updateRecordButtonState() {
        //Check that we have 3 or more chars as wildcard
        if (wildcardField != null
                && wildcardField.getText() != null
                && wildcardField.getText().toString().length() >= 3) {
            // The button is only ever enabled here. With fewer than three characters it keeps
            // whatever state it already has.
            recordButton.setEnabled(true);
        }
    }
}
