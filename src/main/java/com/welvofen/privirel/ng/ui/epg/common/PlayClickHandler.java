/*
 * Starts playback from a guide row's play button. It reads the program and channel that the row
 * stored under program_tag and channel_tag, then hands either the program's recording or a live
 * stream of the channel to the registered listener. Clicks do nothing until setListener has been
 * called, or when the view has no program tag.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import android.view.View;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DialogUtil;

import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;
import privirel.ng.data.rapi.Recording.RecordingState;

public class PlayClickHandler implements View.OnClickListener {
    private OnPlayClickedListener mListener;

    @Override
    public void onClick(View view) {
        // The associated program is fetched from a tag

        final Program program = (Program) view.getTag(R.id.program_tag);
        if (program != null && mListener != null) {
            // Start playback

            final Recording recording = program.getRecording();
            // A finished or still-running recording takes precedence over live TV, so an ongoing
            // program that is being recorded plays its recording.
            if (recording != null && (recording.getState() == RecordingState.finished || recording.getState() == RecordingState.ongoing)) {
                mListener.onPlayClicked(recording);
            } else {
                // Recording not eligible for playback, play the program "live"

                final Channel channel = (Channel) view.getTag(R.id.channel_tag);
                if (program.isOngoing() && channel.hasLiveTv()) {
                    mListener.onPlayClicked(new LiveStream(channel));
                } else if (program.isOngoing()) {
                    DialogUtil.displayLiveChannelNotWatchableButRecordableMessage(view.getContext(), program);
                }
            }
        }
    }

    public void setListener(OnPlayClickedListener listener) {
        this.mListener = listener;
    }

    public interface OnPlayClickedListener {
        void onPlayClicked(Playable p);
    }
}
