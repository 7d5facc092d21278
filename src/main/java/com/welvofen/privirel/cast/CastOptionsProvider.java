/*
 * Supplies the Cast framework's options. Both the notification and the expanded controller open
 * CastPlayerActivity, and the receiver application id is chosen by the server environment in the
 * app settings. Saved sessions are resumed, and ending a session leaves the receiver application
 * running.
 */
package com.welvofen.privirel.cast;

import android.content.Context;

import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

import privirel.ng.restapi.PrivirelEnvironment;

public class CastOptionsProvider implements OptionsProvider {
    private static final long SKIP_STEP_MS = 60000L; // one minute

    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = Arrays.asList(MediaIntentReceiver.ACTION_REWIND,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_FORWARD,
                MediaIntentReceiver.ACTION_STOP_CASTING);

        // Indices into buttonActions that are shown in the compact notification view: toggle
        // playback (1) and stop casting (3).
        int[] buttonActionsCompat = {1, 3};
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(buttonActions, buttonActionsCompat)
                .setSkipStepMs(SKIP_STEP_MS)
                .setTargetActivityClassName(CastPlayerActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CastPlayerActivity.class.getName())
                .build();

        // Application-specific Chromecast receiver application ID
        String receiverId;
        PrivirelEnvironment env = PrivirelApplication.getInstance().getSettingsManager().getSettings().getServerEnvironment();
        // Any environment other than Production uses the dev receiver id.
        if (env == PrivirelEnvironment.Production) {
            receiverId = "PRODUCTION_RECEIVER_APP_ID";   // production
        } else {
            receiverId = "DEV_RECEIVER_APP_ID";    // default dev
        }

        return new CastOptions.Builder()
                .setResumeSavedSession(true)
                .setStopReceiverApplicationWhenEndingSession(false)
                .setReceiverApplicationId(receiverId)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Only the framework's own Cast session provider is used.
        return null;
    }
}
