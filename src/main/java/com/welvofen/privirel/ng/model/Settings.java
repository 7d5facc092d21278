/*
 * Plain settings bean that SettingsManager stores as one Gson JSON string, so every field,
 * including those with no accessor here, is part of the stored form. Gson builds it through the
 * no-argument constructor, so field initializers and constructor defaults hold for any key missing
 * from the saved JSON.
 */
package com.welvofen.privirel.ng.model;

import privirel.ng.restapi.PrivirelEnvironment;

public class Settings {
    private String preferredAudioTrackLanguage;
    private String preferredSubtitleLanguage;

    private int reminderAlarmOffset;

    private boolean shouldShowWatchWhileRecordingDialog = true;

    // UI locked to rotation?
    private int lockedOrientation;

    // server environment
    private PrivirelEnvironment serverEnvironment = PrivirelEnvironment.Production;

    private boolean preferredMultichannelAudio;

    private boolean showAllLiveChannels = true;

    /**
     * Starts as an empty array rather than null, so a fresh instance serializes it as an empty
     * JSON array.
     */
    private long[] openedProgramLibraries = new long[0];

    /**
     * Language fields stay null until set, while the server environment and live-channel flag keep
     * their field initializers.
     */
    public Settings() {
        shouldShowWatchWhileRecordingDialog = true;
        lockedOrientation = 2;
        preferredMultichannelAudio = false;
        reminderAlarmOffset = 0;
    }

    public int getLockedOrientation() {
        return lockedOrientation;
    }

    public String getPreferredAudioTrackLanguage() {
        return preferredAudioTrackLanguage;
    }

    public String getPreferredSubtitleLanguage() {
        return preferredSubtitleLanguage;
    }

    public int getReminderAlarmOffset() {
        return reminderAlarmOffset;
    }

    /**
     * Production unless a stored value or the setter replaces it.
     */
    public PrivirelEnvironment getServerEnvironment() {
        return serverEnvironment;
    }

    public void setLockedOrientation(int lockedOrientation) {
        this.lockedOrientation = lockedOrientation;
    }

    public void setPreferredAudioTrackLanguage(String preferredAudioTrackLanguage) {
        this.preferredAudioTrackLanguage = preferredAudioTrackLanguage;
    }

    public void setPreferredSubtitleLanguage(String preferredSubtitleLanguage) {
        this.preferredSubtitleLanguage = preferredSubtitleLanguage;
    }

    public void setReminderAlarmOffset(int reminderAlarmOffset) {
        this.reminderAlarmOffset = reminderAlarmOffset;
    }

    public void setServerEnvironment(PrivirelEnvironment serverEnvironment) {
        this.serverEnvironment = serverEnvironment;
    }

    public void setShowAllLiveChannels(boolean showAllLiveChannels) {
        this.showAllLiveChannels = showAllLiveChannels;
    }

    /**
     * True unless changed by the setter or by stored JSON.
     */
    public boolean showAllLiveChannels() {
        return showAllLiveChannels;
    }
}
