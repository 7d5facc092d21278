package com.welvofen.privirel.ng.ui.epg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.ui.epg.common.EpgSubFragment;
import com.welvofen.privirel.ng.ui.epg.common.PlayClickHandler;
import com.welvofen.privirel.ng.ui.epg.common.ProgramClickHandler;
import com.welvofen.privirel.ng.ui.epg.common.RecordClickHandler;
import com.welvofen.privirel.ng.ui.epg.phone.EpgPhoneFragment;
import com.welvofen.privirel.ng.ui.epg.vertical.VerticalEpgPagerFragment;
import com.welvofen.privirel.ng.ui.timer.ProgramTimerPopup;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.model.CredentialManager;
import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;

/**
 * The EPG tab. It hosts the phone guide (EpgPhoneFragment) on small screens and the vertical
 * tablet guide (VerticalEpgPagerFragment) elsewhere, gives them the visible channels, keeps the
 * time they are scrolled to, and handles the program, play and record clicks of their rows.
 * A "channel" int extra in the host activity's intent scrolls the guide to that channel once.
 */
public class EpgFragment extends Fragment implements
        ProgramClickHandler.OnProgramClickedListener,
        PlayClickHandler.OnPlayClickedListener,
        RecordClickHandler.OnRecordClickedListener,
        EpgChannelSelectorDialog.EpgChannelSelectorDialogListener,
        ChannelManager.ChannelListListener {

    /**
     * Used both as the saved state key and as the argument key of the child guide.
     */
    private static final String KEY_CURRENT_TIME = "current_time";
    private static final String TAG_CHANNEL_SELECTOR = "epg_channel_selector";

    /**
     * Visible channels, including non-recordable ones, as the guide data manager uses them.
     */
    private static final int CHANNEL_FLAGS = 4;

    private long currentTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored time survives recreation; otherwise the guide starts at now.
        currentTime = savedInstanceState != null
                ? savedInstanceState.getLong(KEY_CURRENT_TIME, System.currentTimeMillis())
                : System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_fragment_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored child fragment is kept; only a fresh view gets a new one.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            // The same small_screen flag decides the details mode in onProgramClicked.
            Fragment fragment = getResources().getBoolean(R.bool.small_screen)
                    ? new EpgPhoneFragment()
                    : new VerticalEpgPagerFragment();
            Bundle args = new Bundle();
            // The new guide opens at the time last scrolled to.
            args.putLong(KEY_CURRENT_TIME, currentTime);
            fragment.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Channels are given again each time the fragment starts, in case they changed while it
        // was stopped.
        updateChannels();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_CURRENT_TIME, currentTime);
    }

    /**
     * Null when the container is empty or holds some other kind of fragment.
     */
    private EpgSubFragment getSubFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof EpgSubFragment ? (EpgSubFragment) fragment : null;
    }

    /**
     * Gives the channels to the guide when the channel manager has them; otherwise they come
     * through onChannelListAvailable.
     */
    private void updateChannels() {
        // Also reached from channel manager callbacks, which can come after detaching;
        // requireActivity would throw then.
        if (!isAdded()) {
            return;
        }
        List<Channel> channels = PrivirelApplication.getInstance().getChannelManager().getChannels(this, CHANNEL_FLAGS);
        EpgSubFragment subFragment = getSubFragment();
        // Nothing is given yet, and the "channel" extra is kept for a later call.
        if (channels == null || subFragment == null) {
            return;
        }
        subFragment.setChannels(channels);

        // The channel asked for in the intent is shown once, then the extra is dropped.
        Intent intent = requireActivity().getIntent();
        if (intent != null && intent.hasExtra("channel")) {
            int channelId = intent.getIntExtra("channel", -1);
            // The extra is dropped before the search, so an id not in the list is consumed as
            // well; -1 stands for a missing value.
            intent.removeExtra("channel");
            for (Channel channel : channels) {
                if (channel.getChannelId() == channelId) {
                    subFragment.scrollToChannel(channel);
                    break;
                }
            }
        }
    }

    /**
     * Time, in milliseconds since the epoch, that the guide is scrolled to. A guide created later
     * starts from it.
     */
    public void setCurrentTime(long time) {
        // Only stored and saved; a guide already shown is not moved.
        currentTime = time;
    }

    public void showChannelSelector() {
        // The tag check keeps repeated taps, or a dialog restored after recreation, from opening a
        // second selector.
        if (getChildFragmentManager().findFragmentByTag(TAG_CHANNEL_SELECTOR) == null) {
            new EpgChannelSelectorDialog().show(getChildFragmentManager(), TAG_CHANNEL_SELECTOR);
        }
    }

    /**
     * Lets the user pick which kinds of programs are highlighted in the guide. Each change is saved
     * at once, and the guide views redraw through their highlight listeners.
     */
    public void showHighlightsView() {
        final EpgHighlightManager manager = PrivirelApplication.getInstance().getEpgHighlightManager();
        final EpgHighlightOption[] options = EpgHighlightOption.values();
        final CharSequence[] names = new CharSequence[options.length];
        final boolean[] checked = new boolean[options.length];
        for (int i = 0; i < options.length; i++) {
            names[i] = getString(options[i].getName());
            checked[i] = manager.isEnabled(options[i]);
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.epg_highlights_title)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> manager.setEnabled(options[which], isChecked))
                .setPositiveButton(R.string.button_close, null)
                .show();
    }

    @Override
    public void onProgramClicked(Program program) {
        boolean isTablet = !getResources().getBoolean(R.bool.small_screen);
        RecordingUtil.openDetails(isTablet, requireActivity(), program.getProgramId(), program, true, getChildFragmentManager());
    }

    @Override
    public void onPlayClicked(Playable playable) {
        // Other kinds of Playable are ignored.
        if (playable instanceof LiveStream) {
            PlayerHelper.openLiveStreamPlayer((LiveStream) playable, requireContext());
        } else if (playable instanceof Recording) {
            PlayerHelper.openRecordingPlayer((Recording) playable, requireContext(), null);
        }
    }

    @Override
    public void setTimerClicked(Program program) {
        // Basic users get the promotional dialog and never the timer popup.
        if (CredentialManager.getInstance(requireContext()).isBasicUser()) {
            DialogUtil.displayPromotionalInformationDialog(requireContext());
        } else if (RecordingUtil.checkProgramRecordable(requireContext(), program)) {
            ProgramTimerPopup.newInstance(program, "epg-view").showDialog(getChildFragmentManager());
        }
    }

    @Override
    public void channelSelected(Channel channel) {
        EpgSubFragment subFragment = getSubFragment();
        if (subFragment != null) {
            subFragment.scrollToChannel(channel);
        }
    }

    @Override
    public void channelsEdited() {
        updateChannels();
    }

    @Override
    public void onChannelListAvailable() {
        updateChannels();
    }

    @Override
    public void onChannelListError() {
    }
}
