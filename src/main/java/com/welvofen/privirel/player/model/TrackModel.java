/*
 * Describes one selectable track, either a language track or a video track, and turns it into
 * display text. Language tracks carry a code and video tracks a height, and
 * getStringRepresentation tells them apart by whether the code is null. A fixed table of
 * TrackOption entries maps codes to string resources. toHumanReadableString needs an exact code
 * match and falls back to the code itself, while getMatchingTrackOption takes the first entry
 * whose code is a prefix.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;

import java.util.Arrays;
import java.util.List;

public class TrackModel {
    /**
     * The order of entries matters for prefix matching in getMatchingTrackOption. The "sw" and
     * "sv" entries share one string resource, so both codes display the same text.
     */
    private static final List TRACK_OPTIONS = Arrays.asList(
            new TrackOption("_no_subtitles", R.string.subtitle_off),
            new TrackOption("_automatic", R.string.automatic),
            new TrackOption("fi", R.string.subtitle_fin),
            new TrackOption("en", R.string.subtitle_en),
            new TrackOption("de", R.string.subtitle_de),
            new TrackOption("sw", R.string.subtitle_sv),
            new TrackOption("sv", R.string.subtitle_sv),
            new TrackOption("dut", R.string.subtitle_dut),
            new TrackOption("da", R.string.subtitle_dan),
            new TrackOption("no", R.string.subtitle_nor),
            new TrackOption("est", R.string.subtitle_est),
            new TrackOption("ru", R.string.subtitle_rus),
            new TrackOption("se", R.string.subtitle_se),
            new TrackOption("fr", R.string.subtitle_fr),
            new TrackOption("ar", R.string.subtitle_ar),
            new TrackOption("nl", R.string.subtitle_nl)
    );
    private String languageCode;
    private int videoHeight;
    private boolean selected;
    private Object tag;
    private String mimeType;

    public static String toHumanReadableString(Context context, String languageCode) {
        // Resources are read through a context wrapped with the locale that AppUtility reports as
        // current.
        Context localizedContext = AppUtility.wrapContextWithLocale(context, AppUtility.getCurrentLocale());
        return (String) TRACK_OPTIONS.stream().filter(trackOption -> ((TrackOption) trackOption).getLanguageCode().equals(languageCode))
                .map(trackOption -> localizedContext.getResources().getString(((TrackOption) trackOption).getLanguageText()))
                .findFirst()
                .orElse(languageCode);
    }

    /**
     * This is the video-track constructor. languageCode stays null, which sends
     * getStringRepresentation to the height branch.
     */
    public TrackModel(int videoHeight, boolean selected, Object tag, String mimeType) {
        this.videoHeight = videoHeight;
        this.selected = selected;
        this.tag = tag;
        this.mimeType = mimeType;
    }

    public TrackModel(String languageCode, boolean selected, Object tag) {
        this(languageCode, selected, tag, null);
    }

    public TrackModel(String languageCode, boolean selected, Object tag, String mimeType) {
        this.languageCode = languageCode;
        this.selected = selected;
        this.tag = tag;
        this.mimeType = mimeType;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public TrackOption getMatchingTrackOption() {
        for (TrackOption trackOption : (List<TrackOption>) TRACK_OPTIONS) {
            // Codes are matched by prefix, in table order, so "fin" returns the "fi" entry,
            // whereas toHumanReadableString would show "fin" unchanged. A null languageCode, as on
            // video tracks, throws NullPointerException.
            if (languageCode.startsWith(trackOption.getLanguageCode())) {
                return trackOption;
            }
        }
        return null;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getStringRepresentation(Context context) {
        // For example, a language track with mime type audio/eac3 gets " 5.1" appended, and a
        // video track of height 720 shows "720p".
        if (languageCode != null) {
            return toHumanReadableString(context, languageCode) +
                    (isMultichannel() ? " 5.1" : "");
        } else {
            return videoHeight + "p";
        }
    }

    public Object getTag() {
        return tag;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isMultichannel() {
        return "audio/eac3".equals(getMimeType());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    @Override
    public String toString() {
        return String.format("Language code: %s, tag: %s", languageCode, tag);
    }
}
