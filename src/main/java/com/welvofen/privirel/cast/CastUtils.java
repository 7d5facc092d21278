/*
 * Builds Cast MediaInfo and queue items from the app's Playable content, and reads back the fields
 * it stored. createMediaInfo picks a stream type, artwork and an entity URL by kind of content,
 * and stores ids and analytics values in a customData JSON object. getMediaInfoContentType and
 * getMediaInfoContentId read the castContentType and castContentId keys back out of that JSON.
 * createMediaQueueItems applies createMediaInfo across a playlist, and closeCastSession ends the
 * current session without stopping the receiver.
 */
package com.welvofen.privirel.cast;

import android.content.Context;
import android.net.Uri;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

public abstract class CastUtils {

    private static final String TAG = CastUtils.class.getSimpleName();

    public static void closeCastSession(Context context) {
        if (CastConnectionManager.getInstance().isCastApiSupported() && CastConnectionManager.getInstance().getCurrentCastSession() != null) {
            try {
                // Passing false ends the session without stopping casting on the receiver; any
                // exception is swallowed.
                CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(false);
            } catch (Exception ignore) {
            }
        }
    }

    public static MediaInfo createMediaInfo(Playable content, Context context) {
        return createMediaInfo(content, null, context);
    }

    /**
     * A given url becomes the content URL and skips the entity lookup for recording, catchup,
     * watchable and trailer content, but live content always computes its entity. Returns null
     * when the content id is null.
     */
    public static MediaInfo createMediaInfo(Playable content, String url, Context context) {
        String playId = content.getContentId();
        int streamType;

        MediaMetadata videoMetadata = new MediaMetadata();
        videoMetadata.putString(MediaMetadata.KEY_TITLE, content.getContentName());

        // A JSON write error is logged, and the info is still built with the keys written before
        // the failure.
        JSONObject customData = new JSONObject();
        String entity= null;
        try {
            customData.put("castContentId", playId);
            customData.put("castContentType", getPlayableContentType(content));
            customData.put("castContentSubType", getPlayableContentSubType(content));
            customData.put("videoTitle", content.getPlayerAnalyticsContentName());
            customData.put("videoSeries", content.getPlayerAnalyticsSeriesInfo());
            customData.put("videoVariantId", content.getPlayerAnalyticsVideoVariantId());
            customData.put("videoVariantName", content.getPlayerAnalyticsVideoVariantName());
            customData.put("videoStreamType", content.getPlayerAnalyticsStreamType());
            customData.put("subPropertyId", content.getPlayerAnalyticsSubPropertyId());
            Long viewerUserId = CredentialManager.getInstance(PrivirelApplication.getInstance()).getEntertainmentCredentialsId();
            if (viewerUserId != null) {
                // viewerUserId is left out rather than written as null when no credentials id
                // exists.
                customData.put("viewerUserId", viewerUserId);
            }

        } catch (JSONException e) {
            Utility.Log.e(TAG, "createMediaInfo: failed to write json:", e);
        }

        if (content.getContentType() == Playable.ContentType.RECORDING || content.getContentType() == Playable.ContentType.CATCHUP) {
            if (url == null) {
                if (content.getContentType() == Playable.ContentType.RECORDING){
                    entity = PrivirelApplication.getInstance().getWatchableApi().getRecordingPlayOptionsUrl(content.getContentId(), "chromecast");
                }
                else{
                    entity = PrivirelApplication.getInstance().getWatchableApi().getCatchupPlayOptionsUrl(content.getContentId(), "chromecast");
                }
            }

            try {
                customData.put("castUserPrefsType", "privirel-program");
            } catch (Exception e) {}

            streamType = MediaInfo.STREAM_TYPE_BUFFERED;

            // Artwork is requested and declared at 1280x720; no image is added when the URL is
            // null.
            String imageUrl = content.getImageUrl(1280, 720);
            if (imageUrl != null) {
                videoMetadata.addImage(new WebImage(Uri.parse(imageUrl), 1280, 720));
            }
        }
        else if (content.getContentType() == Playable.ContentType.LIVE_FTA || content.getContentType() == Playable.ContentType.LIVE_PAYTV) {

            // Relies on both live content types being LiveStream instances; any other class would
            // throw ClassCastException here.
            LiveStream ls = (LiveStream) content;
            int channelId = ls.getChannelId();
            Channel channel = PrivirelApplication.getInstance().getChannelManager().getLiveChannelData(channelId, null);
            // Program airing now on this channel, used only to pick artwork.
            Program activeProgram = LiveEPGDataManager.getInstance().getProgramAt(channelId, new Date());

            EpgMetadataImage metaImg = null;
            if (activeProgram != null) {
                final List<String> preferredMetaDataRegions = AppUtility.determinePreferredCoverSizes(1, 2.0F);
                metaImg = activeProgram.chooseMetadataImage(preferredMetaDataRegions, "poster", "widescreen");
            }
            // The current program's image takes priority, and the 200x200 channel logo is the
            // fallback; with neither, no image is added.
            if (metaImg != null) {
                videoMetadata.addImage(new WebImage(Uri.parse(metaImg.url)));
            }
            else if (channel != null) {
                int cw = 200; int ch= 200;
                videoMetadata.addImage(new WebImage(Uri.parse(channel.getLogoURL(cw, ch)), cw, ch));
            }

            // The live entity is always built here, ignoring url, and it includes the device id.
            entity = PrivirelApplication.getInstance().getEpgImpl().getLiveChannelUrlBasicString(channelId, CredentialManager.getInstance(context).getDeviceId());
            Utility.Log.d("debugging","entity; %s",entity);
            streamType = MediaInfo.STREAM_TYPE_LIVE;
        }
        else if (PlayerUtility.isWatchableContent(content)) {

            Watchable wc = (Watchable) content;
            Image img = wc.getDefaultCoverImage();
            if(img != null) {
                final int cardHeight = 1080;
                // Width is derived from the aspect ratio at a fixed height of 1080. Example: a
                // ratio of about 1.778 (16:9) gives 1920x1080.
                int originalWidth = (int) (img.getOriginalAspectRatio() * cardHeight);
                videoMetadata.addImage(new WebImage(Uri.parse(img.getScalerImage(originalWidth, cardHeight)), originalWidth, cardHeight));
            }

            if (url == null && wc.getVideo() != null) {
                PlayLink playLink = wc.getVideo().getPreferredPlayLink();
                if (playLink != null) {
                    // entity stays null when no preferred play link exists.
                    entity = playLink.getVideoPlayDetails().getHref();
                }
            }

            try {
                customData.put("castUserPrefsType", wc.getSourceType());
            } catch (Exception ignore) {}

            streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        }
        else if (PlayerUtility.isTrailerContent(content)) {

            WatchableTrailer trailer = (WatchableTrailer) content;
            if (url == null) {
                PlayLink playLink = trailer.getPreferredPlayLink();
                if (playLink != null) {
                    entity = playLink.getVideoPlayDetails().getHref();
                }
            }

            streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        }
        else {
            streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        }

        if (playId != null) {
            // The content type is always DASH, whichever branch ran above.
            return new MediaInfo.Builder(playId)
                    .setEntity(entity)
                    .setContentUrl(url)
                    .setContentType("application/dash+xml")
                    .setStreamType(streamType)
                    .setMetadata(videoMetadata)
                    .setCustomData(customData)
                    .build();
        }

        Utility.Log.e(TAG, "createMediaInfo: null contentId for %s", content.getContentName());
        return null;
    }

    public static List createMediaQueueItems(Playlist playlist, Context context) {
        if (playlist == null) {
            // A null playlist gives an immutable empty list.
            return Collections.emptyList();
        }

        List mediaQueueItems = new ArrayList();
        for (int i = 0; i < playlist.getCount(); i++) {
            Playable p = playlist.getItem(i);
            MediaInfo mInfo = createMediaInfo(p, context);
            // Items whose MediaInfo is null, because of a null content id, are dropped, so queue
            // indices may not match playlist indices.
            if(mInfo != null) {
                mediaQueueItems.add(new MediaQueueItem.Builder(mInfo).build());
            }
        }

        return mediaQueueItems;
    }

    static String getMediaInfoContentType(MediaInfo mediaInfo) {

        if (mediaInfo != null) {
            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null) {
                try {
                    // getString throws when the key is absent; the exception is printed and null
                    // is returned.
                    return customData.getString("castContentType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    static String getMediaInfoContentId(MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null) {
                try {
                    // Reads the id that createMediaInfo wrote from getContentId, with the same
                    // null result on a missing key.
                    return customData.getString("castContentId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    private static String getPlayableContentType(Playable content) {
        // The first matching check wins, so content that passes several checks gets the earliest
        // label; content that passes none gets "".
        if (PlayerUtility.isRecordingContent(content)) {
            return "recording";
        }
        else if (PlayerUtility.isLiveTvContent(content)) {
            return "live";
        }
        else if (PlayerUtility.isWatchableContent(content)) {
            return "watchable";
        }
        else if (PlayerUtility.isCatchupContent(content)) {
            return "catchUp";
        }
        return "";
    }

    private static String getPlayableContentSubType(Playable content) {
        // Only recordings in the ongoing state get a subtype; all other content gets "".
        if (content instanceof Recording) {
            Recording.RecordingState rs = ((Recording) content).getState();

            if (rs == Recording.RecordingState.ongoing) {
                return "ongoing";
            }
        }
        return "";
    }


}
