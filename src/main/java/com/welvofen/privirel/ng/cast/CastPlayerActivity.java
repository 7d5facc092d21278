/*
 * Serves as the landing screen for the Cast notification and expanded controller and forwards to
 * PlayerActivity only when the device has a current item and the app holds play content.
 */
package com.welvofen.privirel.ng.cast;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import privirel.model.Utility;

/**
 * Opens the player for the content currently playing on the connected cast device, then finishes itself.
 */
public class CastPlayerActivity extends FragmentActivity {
    private static final String TAG = CastPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CastContext castContext = CastContext.getSharedInstance(this);
        final CastSession session = castContext.getSessionManager().getCurrentCastSession();
        // Without a connected session nothing is opened.
        if (session != null && session.isConnected()) {
            Utility.Log.d(TAG, "session found");
            final RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            final MediaQueueItem currentlyPlayedContent = remoteMediaClient.getCurrentItem();
            final CurrentPlayContent playContent = ((PrivirelApplication) getApplicationContext()).getPlayContent();
            // Both the receiver's current item and the app's own play content must exist; neither
            // is passed along, and PlayerActivity is started with flags only.
            if (currentlyPlayedContent != null && playContent != null) {
                final Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Extras read by PlayerActivity, turning bookmark-check skipping on and
                // new-playlist start off.
                intent.putExtra("skip_bookmark_check", true);
                intent.putExtra("key_start_new_playlist", false);
                getApplicationContext().startActivity(intent);
            }
        } else {
            Utility.Log.d(TAG, "session not found");
        }
        // Finishes in every case, so this activity never stays on screen.
        finish();
    }
}
