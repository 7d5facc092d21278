/*
 * Pairs a language code with the string resource id used to show it; TrackModel's table of these
 * drives track labels.
 */
package com.welvofen.privirel.player.model;

public class TrackOption {
    private String languageCode;
    private int languageText;

    public TrackOption(String languageCode, int languageText) {
        this.languageCode = languageCode;
        this.languageText = languageText;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public int getLanguageText() {
        return languageText;
    }
}
