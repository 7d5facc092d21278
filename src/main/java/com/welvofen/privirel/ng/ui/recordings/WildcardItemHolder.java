/*
 * Binds one wildcard recording rule to a list row: its pattern, target folder, match count or
 * inactive text, channel logo and an enable switch. update stores the rule and must run before any
 * tap or toggle, since the handlers read it. Toggling the switch sends the new state to
 * TimerManager. Tapping the row opens a WildcardPopup through the child fragment manager. The
 * channel logo is loaded through AppUtility with this holder as its ChannelListListener, and
 * onChannelListAvailable repeats the load while the "recordings" fragment is attached.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ng.ui.timer.WildcardPopup;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.Folder;
import privirel.ng.data.WildcardRule;

public class WildcardItemHolder implements View.OnClickListener, ChannelManager.ChannelListListener, CompoundButton.OnCheckedChangeListener
{
    private WildcardRule rule;
    private Context context;
    /**
     * Parent manager, used only to look up the "recordings" fragment before refreshing the logo.
     */
    private FragmentManager fm;
    /**
     * Child manager, used to show the rule popup.
     */
    private FragmentManager childFm;
    private TextView title;
    private TextView folderName;
    private TextView matches;
    private ImageView channelLogo;
    private SwitchCompat wildcardSwitch;
    /**
     * Channel id of the last logo loaded successfully; -1 means none yet, so the first update
     * always tries to load.
     */
    private int currentChannelId = -1;

    public WildcardItemHolder(View itemView, Context context, FragmentManager parentFragmentManager, FragmentManager childFragmentManager)
    {
        this.context = context;
        this.fm = parentFragmentManager;
        this.childFm = childFragmentManager;
        this.title = itemView.findViewById(R.id.wildcard_name);
        this.folderName = itemView.findViewById(R.id.wildcard_target_folder);
        this.matches = itemView.findViewById(R.id.wildcard_matches);
        this.channelLogo = itemView.findViewById(R.id.wildcard_channel_logo);
        this.wildcardSwitch = itemView.findViewById(R.id.wildcard_switch);
        this.wildcardSwitch.setOnCheckedChangeListener(this);

        itemView.setOnClickListener(this);
    }

    /**
     * Skips the load when the same channel's logo is already shown, which avoids reloading when a
     * row is rebound to the same channel.
     */
    private void updateChannelLogo(Context context)
    {
        final int channelId = rule.getChannelId();

        if(channelId == currentChannelId)
            return;

        SolidBackgroundTransformation transformation =
                new SolidBackgroundTransformation(context.getResources().getColor(R.color.channel_logo_background));

        // The holder is passed in its ChannelListListener role.
        boolean logoLoaded = AppUtility.loadChannelLogo(channelId, this.channelLogo, this, context, transformation);

        // The id is kept only on success, so a failed load is tried again on the next update or
        // channel-list callback.
        if(logoLoaded)
            currentChannelId = channelId;
    }

    @Override
    public void onChannelListAvailable()
    {
        // Refreshes only while the fragment tagged "recordings" exists in the parent manager and
        // is added; otherwise the event is ignored.
        if (fm != null)
        {
            Fragment fragment = fm.findFragmentByTag("recordings");

            if(fragment != null && fragment.isAdded())
                updateChannelLogo(context);
        }
    }

    @Override
    public void onChannelListError(){}

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // Sends the rule id and its new state. It reacts only to user toggles, because update
        // detaches this listener while it sets the switch itself.
        TimerManager.getInstance().enableWildcardRule(rule.getId(), isChecked);
    }

    @Override
    public void onClick(View v)
    {
        // Shows a WildcardPopup for the bound rule through the child fragment manager.
        WildcardPopup dialog = WildcardPopup.newInstance(rule, false, "recordings-view");
        dialog.showDialog(childFm);
    }

    /**
     * Called again each time the row is rebound, so every view state is set in both the active and
     * inactive branches.
     */
    public void update(WildcardRule rule)
    {
        this.rule = rule;
        this.title.setText(rule.getWildcard());

        Folder folder = PrivirelApplication.getInstance().getRecordingsManager().getFolder(rule.getFolderId());
        // A folder id the recordings manager does not know hides the folder line entirely.
        if(folder == null)
            this.folderName.setVisibility(View.GONE);
        else
        {
            this.folderName.setVisibility(View.VISIBLE);
            this.folderName.setText(folder.getName(this.folderName.getContext()));
        }

        // Detaching the listener keeps setChecked below from sending an enable request to
        // TimerManager.
        wildcardSwitch.setOnCheckedChangeListener(null);
        if(rule.isActive())
        {
            this.title.setTextColor(context.getResources().getColor(R.color.secondary_text));
            this.folderName.setTextColor(context.getResources().getColor(R.color.secondary_text));

            this.matches.setText(context.getResources().getString(R.string.matching_recordings, rule.getMatchCount()));
            this.matches.setTextColor(context.getResources().getColor(R.color.secondary_text));

            this.channelLogo.setAlpha(1.0f);

            wildcardSwitch.setChecked(true);

            // The tutorial hint for disabling a rule is offered only on active rows.
            TutorialManager.showTutorialDelayed(PrivirelApplication.getInstance().getCurrentActivity(), wildcardSwitch,
                    TutorialManager.TutorialId.RecordingsDisableRecordingRule, R.string.tutorial_recordings_disable_recording_rule, "recordings-view");
        }
        else
        {
            this.title.setTextColor(context.getResources().getColor(R.color.tertiary_background_secondary_text));
            this.folderName.setTextColor(context.getResources().getColor(R.color.tertiary_background_secondary_text));

            this.matches.setText(R.string.wildcard_rule_not_active);
            this.matches.setTextColor(context.getResources().getColor(R.color.tertiary_background_secondary_text));

            // Inactive rules show the logo faded to 20% opacity.
            this.channelLogo.setAlpha(0.2f);

            wildcardSwitch.setChecked(false);
        }
        wildcardSwitch.setOnCheckedChangeListener(this);

        // Runs last, after the new rule is stored, because the logo check reads its channel id.
        updateChannelLogo(context);
    }
}
