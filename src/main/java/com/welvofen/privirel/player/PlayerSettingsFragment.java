/*
 * Shows a dialog with three spinners for video quality, audio track and subtitles, all filled from
 * the player control of the parent PlayerViewFragment. onAttach takes that control and the current
 * playable from the parent, onCreateView wires each spinner to its own adapter and listener, and
 * onStart loads the track lists, hides empty sections and moves each spinner to the track flagged
 * as selected. When the user picks a new item, its listener clears the flags in that list, flags
 * the new track and passes it to the player. The audio and subtitle listeners also save the chosen
 * language as the preferred one in the settings. onStart relies on playerControl having been set
 * in onAttach.
 */
package com.welvofen.privirel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.TrackOption;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import privirel.model.Utility;
import privirel.ng.data.Playable;

public class PlayerSettingsFragment extends DialogFragment {

    /**
     * Keep {@link #trackModels} private, to ensure that {@link #notifyDataSetChanged()} is called for data model changes.
     */
    private static class TrackModelSpinnerAdapter extends BaseAdapter {
        /**
         * Stays null until setTrackModels runs, or when the player returns null; getCount then
         * reports zero, so the spinner requests no items.
         */
        private List<TrackModel> trackModels;

        @Override
        public int getCount() {
            return trackModels != null ? trackModels.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return trackModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the listeners look items up by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view was inflated from this same layout, so only its text needs
            // replacing.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_spinner_item, parent, false);
            }

            ((TextView) convertView).setText(trackModels.get(position).getStringRepresentation(parent.getContext()));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The open drop-down list uses its own item layout, separate from the closed spinner's
            // view.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_spinner_dropdown_item, parent, false);
            }

            ((TextView) convertView).setText(trackModels.get(position).getStringRepresentation(parent.getContext()));

            return convertView;
        }

        /**
         * Returns the first flagged index and falls back to 0 when nothing is flagged or the list
         * is null or empty; for example, flags false, true, true give 1.
         */
        public int getSelectedTrackIndex() {
            if (trackModels != null) {
                for (int i = 0; i < trackModels.size(); i++) {
                    if (trackModels.get(i).isSelected()) {
                        return i;
                    }
                }
            }

            return 0;
        }

        public List<TrackModel> getTrackModels() {
            return trackModels;
        }

        /**
         * Keeps the given list object itself; the listeners flip selection flags on these same
         * models, so the adapter and the player share one state.
         */
        public void setTrackModels(List<TrackModel> trackModels) {
            this.trackModels = trackModels;
            notifyDataSetChanged();
        }
    }

    private TextView audioLabel;

    private TrackModelSpinnerAdapter audioAdapter;

    /**
     * Applies a newly picked audio track and remembers its language for later playback.
     */
    private final AdapterView.OnItemSelectedListener audioListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TrackModel selectedModel = (TrackModel) audioAdapter.getItem(position);

            // onItemSelected also fires for selections made in code, such as in
            // updateTrackSelections; skipping an item that is already flagged means only a real
            // change reaches the player and the settings.
            if (!selectedModel.isSelected()) {
                // Clearing every flag before setting the new one leaves exactly one flagged track,
                // which getSelectedTrackIndex depends on.
                audioAdapter.getTrackModels().stream()
                        .forEach(trackModel -> trackModel.setSelected(false));
                selectedModel.setSelected(true);

                playerControl.setAudioTrack(selectedModel);

                // Uses the matching track option's language code when there is one, otherwise the
                // model's own code, and saves the settings on each change.
                Settings settings = ((PrivirelApplication)PrivirelApplication.getInstance()).getSettingsManager().getSettings();
                TrackOption trackOption = selectedModel.getMatchingTrackOption();
                settings.setPreferredAudioTrackLanguage(trackOption != null ? trackOption.getLanguageCode() : selectedModel.getLanguageCode());
                ((PrivirelApplication)PrivirelApplication.getInstance()).getSettingsManager().saveSettings(settings);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private TextView qualityLabel;

    private TrackModelSpinnerAdapter qualityAdapter;

    /**
     * Same flow as the audio listener, but a quality choice goes only to the player and nothing is
     * saved.
     */
    private final AdapterView.OnItemSelectedListener qualityListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TrackModel selectedModel = (TrackModel) qualityAdapter.getItem(position);

            if (!selectedModel.isSelected()) {
                qualityAdapter.getTrackModels().stream()
                        .forEach(trackModel -> trackModel.setSelected(false));
                selectedModel.setSelected(true);

                playerControl.setVideoTrack(selectedModel);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private TextView subtitleLabel;

    private TrackModelSpinnerAdapter subtitleAdapter;

    /**
     * Same flow as the audio listener, but it stores the preferred subtitle language instead.
     */
    private final AdapterView.OnItemSelectedListener subtitleListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TrackModel selectedModel = (TrackModel) subtitleAdapter.getItem(position);

            if (!selectedModel.isSelected()) {
                subtitleAdapter.getTrackModels().stream()
                        .forEach(trackModel -> trackModel.setSelected(false));
                selectedModel.setSelected(true);

                playerControl.setSubtitle(selectedModel);

                Settings settings = ((PrivirelApplication)PrivirelApplication.getInstance()).getSettingsManager().getSettings();
                TrackOption trackOption = selectedModel.getMatchingTrackOption();
                settings.setPreferredSubtitleLanguage(trackOption != null ? trackOption.getLanguageCode() : selectedModel.getLanguageCode());
                ((PrivirelApplication)PrivirelApplication.getInstance()).getSettingsManager().saveSettings(settings);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private Spinner audioSpinner;

    private Playable playable;

    private PlayerControlInterface playerControl;

    private Spinner qualitySpinner;

    private Spinner subtitleSpinner;

    /**
     * Keeps only tracks taller than 300 and orders them tallest first; heights 240, 720, 1080, 360
     * become 1080, 720, 360. A null list passes through as null.
     */
    private List<TrackModel> filterVideoTracks(List<TrackModel> allTracks) {
        return allTracks != null ? allTracks.stream().filter(trackModel -> trackModel.getVideoHeight() > 300)
                .sorted(Comparator.comparingInt(TrackModel::getVideoHeight).reversed())
                .collect(Collectors.toList()) : null;
    }

    /**
     * Must run after the adapters are filled so that the indexes point into the current lists; any
     * list with no flagged track shows its first entry.
     */
    private void updateTrackSelections() {
        qualitySpinner.setSelection(qualityAdapter.getSelectedTrackIndex());
        audioSpinner.setSelection(audioAdapter.getSelectedTrackIndex());
        subtitleSpinner.setSelection(subtitleAdapter.getSelectedTrackIndex());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the parent is not a PlayerViewFragment, playerControl and playable stay null.
        Fragment fragment = getParentFragment();
        if (fragment instanceof PlayerViewFragment) {
            PlayerViewFragment playerViewFragment = (PlayerViewFragment) fragment;
            playerControl = playerViewFragment.getPlayerControl();
            playable = playerViewFragment.getCurrentPlayable();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set in onCreate, before the dialog is built, so the dialog uses the
        // custom theme without a frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player_settings_dialog, container);

        // quality (video tracks) initialization:

        qualityLabel = v.findViewById(R.id.quality_label);

        // Each spinner gets its own adapter and listener; the adapters stay empty until onStart
        // fills them.
        qualitySpinner = v.findViewById(R.id.quality_spinner);
        qualityAdapter = new TrackModelSpinnerAdapter();
        qualitySpinner.setAdapter(qualityAdapter);
        qualitySpinner.setOnItemSelectedListener(qualityListener);

        // audio tracks initialization:

        audioLabel = v.findViewById(R.id.audio_label);

        audioSpinner = v.findViewById(R.id.audio_spinner);
        audioAdapter = new TrackModelSpinnerAdapter();
        audioSpinner.setAdapter(audioAdapter);
        audioSpinner.setOnItemSelectedListener(audioListener);

        // subtitles initialization:

        subtitleLabel = v.findViewById(R.id.subtitle_label);

        subtitleSpinner = v.findViewById(R.id.subtitle_spinner);
        subtitleAdapter = new TrackModelSpinnerAdapter();
        subtitleSpinner.setAdapter(subtitleAdapter);
        subtitleSpinner.setOnItemSelectedListener(subtitleListener);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lists are reloaded on every start, so they match the player's current tracks; only the
        // video list is filtered.
        List<TrackModel> videoTracks = filterVideoTracks(playerControl.getVideoTracks());
        List<TrackModel> audioTracks = playerControl.getAudioLanguages();
        List<TrackModel> subtitleTracks = playerControl.getSubtitleLanguages();

        // Update spinner adapters; hide the controls of empty track lists:
        qualityAdapter.setTrackModels(videoTracks);
        audioAdapter.setTrackModels(audioTracks);
        subtitleAdapter.setTrackModels(subtitleTracks);

        // A section with no tracks loses both its label and its spinner.
        if (Utility.isEmpty(videoTracks)) {
            qualityLabel.setVisibility(View.GONE);
            qualitySpinner.setVisibility(View.GONE);
        }
        if (Utility.isEmpty(audioTracks)) {
            audioLabel.setVisibility(View.GONE);
            audioSpinner.setVisibility(View.GONE);
        }
        if (Utility.isEmpty(subtitleTracks)) {
            subtitleLabel.setVisibility(View.GONE);
            subtitleSpinner.setVisibility(View.GONE);
        }

        // Runs last, after all three adapters hold their lists.
        updateTrackSelections();
    }
}
