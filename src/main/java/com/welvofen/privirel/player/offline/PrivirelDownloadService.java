/*
 * Connects ExoPlayer's DownloadService to the download manager owned by the application. The base
 * service drives the downloads, and this subclass supplies the manager, no scheduler, and a
 * progress notification built by DownloadNotificationHelper. sendResetServiceRequest restarts the
 * service so it picks up a newly created manager.
 */
package com.welvofen.privirel.player.offline;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;

import java.util.List;

import privirel.model.Utility;

/**
 * Runs the downloads of PrivirelDownloadManager's DownloadManager and shows their progress in a
 * foreground notification that opens the downloads tab.
 */
public class PrivirelDownloadService extends DownloadService {

    private static final String TAG = "PrivirelDownloadService";

    private static final int FOREGROUND_NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "privirel_download_channel";

    private DownloadNotificationHelper notificationHelper;

    public PrivirelDownloadService() {
        // Uses the default update interval and the downloading string as the channel name and
        // description; the base class creates the channel under CHANNEL_ID.
        super(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID,
                R.string.downloading, R.string.downloading);
    }

    /**
     * Makes the service use the DownloadManager that PrivirelDownloadManager has just created (for
     * example after the user changed): the running service is stopped, the helpers holding the old
     * manager are released, and the service is started again.
     */
    public static void sendResetServiceRequest(Context context) {
        Utility.Log.d(TAG, "resetting download service");
        // The order matters. The old instance stops first, the cached helpers holding the old
        // manager are dropped, and only then does a new start create fresh ones.
        context.stopService(new Intent(context, PrivirelDownloadService.class));
        DownloadService.clearDownloadManagerHelpers();
        DownloadService.startForeground(context, PrivirelDownloadService.class);
    }

    @Override
    public void onCreate() {
        // getForegroundNotification uses the helper, so it is created before the base onCreate
        // runs.
        notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
        super.onCreate();
    }

    @NonNull
    @Override
    protected DownloadManager getDownloadManager() {
        // Read from the application on each call, so after a reset the service gets the current
        // manager.
        return PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadManager();
    }

    @Nullable
    @Override
    protected Scheduler getScheduler() {
        // Without a scheduler, the system does not restart downloads that are waiting on
        // requirements once the process is gone.
        return null;
    }

    @NonNull
    @Override
    protected Notification getForegroundNotification(@NonNull List<Download> downloads, int notMetRequirements) {
        // Newer Android versions require a mutability flag on pending intents. FLAG_UPDATE_CURRENT
        // keeps a single intent and refreshes its extras.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                ActivityUtil.createOfflineNotificationIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return notificationHelper.buildProgressNotification(this, R.drawable.ic_notification_small, contentIntent,
                null, downloads, notMetRequirements);
    }
}
