/*
 * Short-lived activity that the Cast notification and expanded controller open, as set in
 * CastOptionsProvider. If a connected session has a current item and the app holds play content,
 * it starts PlayerActivity. On every path it finishes at once without showing any UI.
 */
package com.welvofen.privirel.cast;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import privirel.model.Utility;

public class CastPlayerActivity extends FragmentActivity {

    private static final String TAG = CastPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CastContext context = CastContext.getSharedInstance(this);
        final SessionManager manager = context.getSessionManager();
        final CastSession session = manager.getCurrentCastSession();

        if(session != null && session.isConnected()) {
            Utility.Log.d(TAG, "session found");
            RemoteMediaClient rmc = session.getRemoteMediaClient();
            MediaQueueItem mqi = rmc.getCurrentItem();
            CurrentPlayContent pc = ((PrivirelApplication) getApplicationContext()).getPlayContent();

            // Both are needed, a remote item to control and local content to show in the player;
            // otherwise nothing is opened.
            if(mqi != null && pc != null) {
                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                // NEW_TASK is needed because the start goes through the application context rather
                // than through this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("skip_bookmark_check", true);
                intent.putExtra("key_start_new_playlist", false);

                getApplicationContext().startActivity(intent);
            }
        }else{
            Utility.Log.d(TAG, "session not found");
        }
        // Runs on every path, so this activity never stays on the back stack.
        finish();

    }
}
