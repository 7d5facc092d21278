/*
 * Turns the app's Playable items into Cast MediaInfo and queue items, carrying content ids,
 * analytics fields and later DRM entitlement data in each item's custom JSON. createMediaInfo
 * chooses the stream link, image and stream type by content kind, and addEntitlementInfo extends
 * the same custom data. getMediaInfoContentId and getMediaInfoContentType read back keys that
 * createMediaInfo wrote. Further helpers end the current Cast session and send the start and end
 * casting analytics events.
 */
package com.welvofen.privirel.ng.cast;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.player.PlayerHelper;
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
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

/**
 * Utils for ChromeCast
 */
public class CastUtils {
    private static final String TAG = CastUtils.class.getSimpleName();

    /**
     * Chooses which license server URL addEntitlementInfo stores; its lower-case name becomes the
     * protection value.
     */
    public enum DrmType {
        WIDEVINE,
        PLAYREADY
    }

    /**
     * Create and return a {@link MediaQueueItem} object using MediaInfo created from playlist provided
     * @param playlist from which MediaQueueItems are created
     * @return list with MediaQueueItem that can be passed to ChromeCast device or an empty list if provided playlist == null
     */
    public static List<MediaQueueItem> createMediaQueueItems(final Playlist playlist) {
        if (playlist == null) {
            return Collections.emptyList();
        }
        final List<MediaQueueItem> mediaQueueItems = new ArrayList<>();
        // Items whose MediaInfo is null, meaning they have no content id, are skipped, so the
        // queue can be shorter than the playlist and queue positions need not match playlist
        // indices.
        for (int i = 0; i < playlist.getCount(); i++) {
            final MediaInfo mediaInfo = createMediaInfo(playlist.getItem(i));
            if (mediaInfo != null) {
                final MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).build();
                mediaQueueItems.add(queueItem);
            }
        }
        return mediaQueueItems;
    }

    /**
     * Create and return a MediaInfo object from Playable and url
     * @param playable to use for MediaInfo creation
     * @param url content url of the media. If null, the entity link is read from playable
     * @return MediaInfo instance or null if the playable has no content id
     */
    public static MediaInfo createMediaInfo(final Playable playable, final String url) {
        final String contentId = playable.getContentId();
        final MediaMetadata metadata = new MediaMetadata();
        metadata.putString(MediaMetadata.KEY_TITLE, playable.getContentName());
        String mediaLink = null;
        // Custom data travels with the media item to the receiver; the castContentId and
        // castContentType keys are read back by getMediaInfoContentId and getMediaInfoContentType.
        final JSONObject customJson = new JSONObject();
        try {
            customJson.put("castContentId", contentId);
            customJson.put("castContentType", getPlayableContentType(playable));
            customJson.put("castContentSubType", getPlayableContentSubType(playable));
            customJson.put("videoTitle", playable.getPlayerAnalyticsContentName());
            customJson.put("videoSeries", playable.getPlayerAnalyticsSeriesInfo());
            customJson.put("videoVariantId", playable.getPlayerAnalyticsVideoVariantId());
            customJson.put("videoVariantName", playable.getPlayerAnalyticsVideoVariantName());
            customJson.put("videoStreamType", playable.getPlayerAnalyticsStreamType());
            customJson.put("subPropertyId", playable.getPlayerAnalyticsSubPropertyId());
            final Long entertainmentCredentialsId = CredentialManager.getInstance(PrivirelApplication.getInstance()).getEntertainmentCredentialsId();
            // The viewer id key is written only when a credentials id exists.
            if (entertainmentCredentialsId != null) {
                customJson.put("viewerUserId", entertainmentCredentialsId);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged; keys written before it remain and the item is still
            // built.
            Utility.Log.e(TAG, "createMediaInfo: failed to write json:", e);
        }

        // Smooth Streaming content type
        final String contentType = "application/vnd.ms-sstr+xml";
        // Every kind uses the Smooth Streaming type above; only the live kinds switch to a live
        // stream type.
        int streamType = MediaInfo.STREAM_TYPE_BUFFERED;

        if (playable.getContentType() == Playable.ContentType.RECORDING || playable.getContentType() == Playable.ContentType.CATCHUP) {
            String entity = null;
            // With no url given, recordings and catch-up pass a play-options URL built with the
            // "chromecast" argument as the entity; when a url is given, the entity stays null and
            // the url serves as the content URL.
            if (url == null) {
                if (playable.getContentType() == Playable.ContentType.RECORDING) {
                    entity = PrivirelApplication.getInstance().getWatchableApi()
                            .getRecordingPlayOptionsUrl(playable.getContentId(), "chromecast");
                } else {
                    entity = PrivirelApplication.getInstance().getWatchableApi()
                            .getCatchupPlayOptionsUrl(playable.getContentId(), "chromecast");
                }
            }
            try {
                customJson.put("castUserPrefsType", "privirel-program");
            } catch (Exception exception) {
                // do nothing
            }
            final String imagePath = playable.getImageUrl(1280, 720);
            if (imagePath != null) {
                metadata.addImage(new WebImage(Uri.parse(imagePath), 1280, 720));
            }
            mediaLink = entity;
        } else if (playable.getContentType() == Playable.ContentType.LIVE_FTA || playable.getContentType() == Playable.ContentType.LIVE_PAYTV) {
            streamType = MediaInfo.STREAM_TYPE_LIVE;
            // Live tv uses the image of the current programme, or the channel logo if no programme image is available
            final int channelId = ((LiveStream) playable).getChannelId();
            final Channel channel = PrivirelApplication.getInstance().getChannelManager().getLiveChannelData(channelId, null);
            // The programme image is looked up for the current time, the 200x200 channel logo is
            // the fallback, and no image is added when neither exists.
            final Program currentProgramme = LiveEPGDataManager.getInstance().getProgramAt(channelId, new Date());
            final EpgMetadataImage image = currentProgramme != null
                    ? currentProgramme.chooseMetadataImage(AppUtility.determinePreferredCoverSizes(1, 2.0F), "poster", "widescreen")
                    : null;
            if (image != null) {
                metadata.addImage(new WebImage(Uri.parse(image.url)));
            } else if (channel != null) {
                metadata.addImage(new WebImage(Uri.parse(channel.getLogoURL(200, 200)), 200, 200));
            }
            // Live items carry no entity, so only a url passed by the caller locates the stream.
            mediaLink = null;
        }else if (PlayerUtility.isWatchableContent(playable)) {
            final Watchable watchable = (Watchable) playable;
            final Image image = watchable.getDefaultCoverImage();
            if (image != null) {
                // The width keeps the cover's aspect ratio at a height of 1080, so a ratio of 1.5
                // gives 1620 x 1080.
                final int width = (int) (image.getOriginalAspectRatio() * 1080);
                metadata.addImage(new WebImage(Uri.parse(image.getScalerImage(width, 1080)), width, 1080));
            }
            // The preferred play link's href becomes the entity only when no url was passed.
            if (url == null && watchable.getVideo() != null) {
                final PlayLink playLink = watchable.getVideo().getPreferredPlayLink();
                if (playLink != null) {
                    mediaLink = playLink.getVideoPlayDetails().getHref();
                }
            }
            try {
                customJson.put("castUserPrefsType", watchable.getSourceType());
            } catch (Exception exception) {
                // do nothing
            }
        } else if (PlayerUtility.isTrailerContent(playable)) {
            // Trailers get a link but no image and no castUserPrefsType; any other kind falls
            // through with neither.
            final WatchableTrailer watchableTrailer = (WatchableTrailer) playable;
            if (url == null) {
                final PlayLink playLink = watchableTrailer.getPreferredPlayLink();
                if (playLink != null) {
                    mediaLink = playLink.getVideoPlayDetails().getHref();
                }
            }
        }

        // The check comes after the metadata is built, so items without a content id discard that
        // work and the caller receives null.
        if (contentId == null) {
            Utility.Log.e(TAG, "createMediaInfo: null contentId for %s", playable.getContentName());
            return null;
        }

        // Entity and content URL may both be set, or either may be null, depending on the branch
        // taken and the url argument.
        return new MediaInfo.Builder(contentId)
                .setEntity(mediaLink)
                .setContentUrl(url)
                .setContentType(contentType)
                .setStreamType(streamType)
                .setMetadata(metadata)
                .setCustomData(customJson)
                .build();
    }

    public static MediaInfo createMediaInfo(final Playable playable) {
        return createMediaInfo(playable, null);
    }

    /**
     * Writes the entitlement's user, session, merchant, token and license fields into the
     * JSONObject returned by the MediaInfo's getCustomData; nothing happens when the MediaInfo or
     * the entitlement is null.
     */
    public static void addEntitlementInfo(final MediaInfo mediaInfo, final Entitlement drmTodayEntitlement, final DrmType drm) {
        if (mediaInfo != null && drmTodayEntitlement != null) {
            try {
                final JSONObject customJson = mediaInfo.getCustomData();
                customJson.put("userId", drmTodayEntitlement.getUserId());
                customJson.put("sessionId", drmTodayEntitlement.getSessionId());
                customJson.put("merchant", drmTodayEntitlement.getMerchant());
                customJson.put("authenticationToken", drmTodayEntitlement.getUpFrontAuthToken());
                customJson.put("licenseCustomData", drmTodayEntitlement.getCustomData());
                // Any value other than WIDEVINE takes the PlayReady license server URL.
                if (drm == DrmType.WIDEVINE) {
                    customJson.put("licenseServerUrl", drmTodayEntitlement.getWidevineLicenseServerURL());
                } else {
                    customJson.put("licenseServerUrl", drmTodayEntitlement.getPlayReadyLicenseServerURL());
                }
                // Stored as "widevine" or "playready".
                customJson.put("protection", drm.toString().toLowerCase());
            } catch (JSONException e) {
                // do nothing
            }
        }
    }

    /**
     * The checks run in this order, so content that matches several tests gets the first label,
     * and content that matches none gets an empty string.
     */
    private static String getPlayableContentType(@NonNull final Playable playable) {
        if (PlayerUtility.isRecordingContent(playable)) {
            return "recording";
        } else if (PlayerUtility.isLiveTvContent(playable)) {
            return "live";
        } else if (PlayerUtility.isWatchableContent(playable)) {
            return "watchable";
        } else if (PlayerUtility.isCatchupContent(playable)) {
            return "catchUp";
        } else {
            return "";
        }
    }

    /**
     * Only a Recording in the ongoing state gets a sub type; everything else gets an empty string.
     */
    private static String getPlayableContentSubType(@NonNull final Playable playable) {
        if (playable instanceof Recording) {
            final Recording recording = (Recording) playable;
            if (recording.getState() == Recording.RecordingState.ongoing) {
                return "ongoing";
            }
        }
        return "";
    }

    public static void closeCastSession(final Context context) {
        // Ends the session only when Google APIs are supported and a session exists; passing false
        // leaves casting running on the receiver, and any exception is swallowed.
        if (CastConnectionManager.getInstance().isGoogleApiSupported() && CastConnectionManager.getInstance().getCurrentCastSession() != null) {
            try {
                CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(false);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    @Nullable
    static String getMediaInfoContentId(final MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            final JSONObject customData = mediaInfo.getCustomData();
            if (customData != null) {
                try {
                    // getString throws when the key is missing, in which case the stack trace is
                    // printed and null returned, just as for a null MediaInfo or null custom data.
                    return customData.getString("castContentId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Nullable
    static String getMediaInfoContentType(final MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            final JSONObject customData = mediaInfo.getCustomData();
            if (customData != null) {
                try {
                    return customData.getString("castContentType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void castStartedEvent(@NonNull final Playable playable) {
        // Dimensions describing the playable are attached before the event is sent.
        AnalyticsHelpers.addDimensions(Analytics.event("player", "start-chromecast"), playable).send();
    }

    public static void castEndedEvent(final @NonNull Playable playable, final long position, final long duration) {
        // The event value is the playback percentage that PlayerHelper computes from position and
        // duration.
        AnalyticsHelpers.addDimensions(Analytics.event("player", "end-chromecast")
                .value(PlayerHelper.getPlaybackPercentage(position, duration)), playable).send();
    }
}
