/*
 * Supplies the Cast framework's configuration: the receiver application to launch, plus the media
 * notification and expanded controls, both of which open CastPlayerActivity.
 */
package com.welvofen.privirel.ng.cast;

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
    @Override
    public CastOptions getCastOptions(Context context) {

        final List<String> buttonActions = Arrays.asList(MediaIntentReceiver.ACTION_REWIND, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK, MediaIntentReceiver.ACTION_FORWARD, MediaIntentReceiver.ACTION_STOP_CASTING);
        // Indices into buttonActions for the compact notification view, picking toggle playback
        // and stop casting.
        final int[] compatButtonActionsIndices = new int[]{1, 3};

        final NotificationOptions.Builder notificationOptionsBuilder = new NotificationOptions.Builder()
                .setActions(buttonActions, compatButtonActionsIndices)
                .setSkipStepMs(60000L)
                .setTargetActivityClassName(CastPlayerActivity.class.getName());

        final CastMediaOptions castMediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptionsBuilder.build())
                .setExpandedControllerActivityClassName(CastPlayerActivity.class.getName())
                .build();

        final String receiverAppId;
        // The receiver application id depends on the server environment in the app settings, so
        // production and every other environment launch different receivers.
        final PrivirelEnvironment env = PrivirelApplication.getInstance().getSettingsManager().getSettings().getServerEnvironment();
        if (env == PrivirelEnvironment.Production) {
            receiverAppId = "YOUR_PRODUCTION_RECEIVER_APP_ID";
        } else {
            receiverAppId = "YOUR_TEST_RECEIVER_APP_ID";
        }

        return new CastOptions.Builder()
                .setResumeSavedSession(true)
                .setStopReceiverApplicationWhenEndingSession(false)
                .setReceiverApplicationId(receiverAppId)
                .setCastMediaOptions(castMediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are registered beyond the default Cast one.
        return null;
    }
}
