/*
 * Picks the VideoModel subclass that matches a playable and initializes it with that playable
 * before returning it. Downloaded plain watchables get the offline model; every other case is
 * decided by content type.
 */
package com.welvofen.privirel.player.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.Playable;

/**
 * Factory for creating per-content-type video model instances
 */

public abstract class VideoModelFactory {

    public static VideoModel createVideoModel(Playable playable) {
        // A null playable returns null instead of throwing, so callers must check the result.
        if (playable == null) {
            return null;
        }

        VideoModel videoModel;

        // Downloaded watchables use the offline model
        if (PrivirelApplication.getInstance().getPrivirelDownloadManager().isAvailable(playable) && playable.getContentType() == Playable.ContentType.WATCHABLE) {
            videoModel = new OfflineVideoModel();
        } else {
            switch (playable.getContentType()) {
                case LIVE_FTA:
                case LIVE_PAYTV:
                    videoModel = new LiveTvVideoModel();
                    break;

                case WATCHABLE:
                case WATCHABLE_EVENT:
                case WATCHABLE_TV_PROGRAM:
                    videoModel = new WatchableVideoModel();
                    break;

                case RECORDING:
                    videoModel = new RecordingVideoModel();
                    break;

                case WATCHABLE_TRAILER:
                    videoModel = new WatchableTrailerVideoModel();
                    break;

                case CATCHUP:
                    videoModel = new CatchupVideoModel();
                    break;

                case BOOK:
                    videoModel = new AudioBookVideoModel();
                    break;

                case OFFLINE:
                    videoModel = new OfflineVideoModel();
                    break;

                // Any content type not listed here throws, so a new type needs its own case.
                default:
                    throw new IllegalArgumentException("Unknown content type");
            }
        }

        // initialize runs before the model is returned, so subclass casts of playable work from
        // the first call.
        videoModel.initialize(playable);
        return videoModel;
    }
}
