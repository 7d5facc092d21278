/*
 * Posts reminder notifications and carries out what the user taps on them. The static methods
 * build one of two layouts: a grouped inbox notification for several reminders, or a single
 * notification with watch and record buttons. Both use one notification id, so each new post
 * replaces the previous one. Every tap, dismissal and refresh comes back as an intent to this same
 * service. onStartCommand stores the action and remindable, then waits for both channel lists
 * through the two listeners where channel data is needed. doAction then opens the player, the
 * guide or the event details, or sets a recording timer.
 */
package com.welvofen.privirel.ng.model;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Program;
import privirel.ng.mediamorph.data.WatchableEvent;

public class ReminderService extends Service {

    /**
     * Progress of the current start request. Any value but Waiting makes onStartCommand ignore
     * further requests, and nothing in this class sets it back to Waiting.
     */
    enum ChannelResolveState {
        Waiting,
        UpdatingLiveChannels,
        UpdatingNonLiveChannels,
        FinishedChannelUpdate,
        RecordingProgram
    }

    private static final String TAG = "ReminderService";
    /**
     * Held as fields so that both channel-list requests report back into this instance's state,
     * action and remindable.
     */
    private final NonLiveChannelListener nonLiveListener = new NonLiveChannelListener();
    private final LiveChannelListener liveListener = new LiveChannelListener();
    /**
     * Reminder and action of the request in progress. doAction reads them later, possibly from a
     * channel-list callback.
     */
    private Remindable remindable = null;
    private ChannelResolveState state = ChannelResolveState.Waiting;
    private String action = null;

    /**
     * Shared final step for both layouts: adds sound and vibration, sets a dismissal hook, posts
     * the notification and records that it is showing.
     */
    private static void buildAndNotify(NotificationCompat.Builder builder, Context context) {
        Notification notification = builder.build();
        // Defaults are set on the built Notification, so sound and vibration apply to every post;
        // setOnlyAlertOnce on the builder is what mutes a repost while one is still showing.
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

        Intent intent = new Intent(context, ReminderService.class);
        intent.setAction("com.welvofen.privirel.ng.model.REMINDER_NOTIFICATION_CLEARED");
        // Swiping the notification away sends REMINDER_NOTIFICATION_CLEARED back to this service
        // so the manager's flag is reset. The request code comes from the current time, so each
        // post gets its own PendingIntent rather than matching an earlier one.
        notification.deleteIntent = PendingIntent.getService(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One fixed id for every reminder post, so a summary replaces a single notification and
        // the other way round.
        notificationManager.notify(R.id.reminder_notification_id, notification);
        // Set true here; cancelReminderNotification or the delete intent sets it false again.
        PrivirelApplication.getInstance().getReminderManager().setNotificationState(true);
    }

    /**
     * Removes whatever reminder notification is showing and clears the manager's flag to match.
     */
    public static void cancelReminderNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.reminder_notification_id);
        PrivirelApplication.getInstance().getReminderManager().setNotificationState(false);
    }

    /**
     * Chooses the layout by count: more than one reminder gives the inbox summary, exactly one
     * gives the detailed notification, and an empty list posts nothing. In the single case the
     * notification appears at once. The service is then started with REMINDER_UPDATE_NOTIFICATION,
     * so the notification is rebuilt without sound once both channel lists are available.
     */
    public static void createReminderNotification(List<Remindable> remindables, boolean enableSounds, Context context) {
        if (remindables.size() > 1) {
            createSummaryNotification(remindables, enableSounds, context);
        } else if (remindables.size() == 1) {
            updateNotification(remindables.get(0), enableSounds, context);

            Intent intent = new Intent(context, ReminderService.class);
            intent.setAction("com.welvofen.privirel.ng.model.REMINDER_UPDATE_NOTIFICATION");
            ReminderManager.putRemindableToIntent(intent, remindables.get(0));
            context.startService(intent);
        }
    }

    /**
     * Builds the inbox notification that opens the reminder list in MainActivity, with one line
     * per reminder. For example, with 8 reminders subList(3, 8) keeps entries 3 to 7, reversal
     * puts entry 7 first, and the summary text reports 8 - 5 = 3 more.
     */
    @SuppressWarnings("ConstantConditions")
    private static void createSummaryNotification(List<Remindable> remindables, boolean enableSounds, Context context) {
        Resources resources = context.getResources();
        Intent reminderTabIntent = new Intent(context, MainActivity.class);
        reminderTabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reminderTabIntent.putExtra("goto_tab", 1);
        reminderTabIntent.putExtra("display_reminder_list", true);
        PendingIntent reminderActivityIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), reminderTabIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = resources.getString(R.string.reminders_n_new_reminders, remindables.size());
        String notificationText = title;
        NotificationCompat.Builder builder = getNotificationBuilder(reminderActivityIntent, title, notificationText, context);

        int totalCount = remindables.size();
        int limit = 5;
        if (remindables.size() > limit) {
            // subList is a view, so the reversal below reorders the caller's list, or its tail, in
            // place.
            remindables = remindables.subList(remindables.size() - limit, remindables.size());
        }

        // Make sure that most recent reminders appear first
        Collections.reverse(remindables);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);

        DateFormat df = new SimpleDateFormat(context.getString(R.string.reminders_notification_date_format), PrivirelApplication.getLocale());
        StringBuilder titlesBuilder = new StringBuilder();
        for (Remindable remindable : remindables) {
            String channelName = "";
            if (remindable instanceof Program) {
                Program p = (Program)remindable;
                // The channel name is looked up with list type 6 first, then 7. If neither finds
                // the channel, the name stays empty and the line still shows the start time.
                Channel c = PrivirelApplication.getInstance().getChannelManager().getChannelData(p.getChannelId(), null, 6);
                if (c == null) {
                    c = PrivirelApplication.getInstance().getChannelManager().getChannelData(p.getChannelId(), null, 7);
                }
                if (c != null) {
                    channelName = c.getName();
                }
            }
            String dateText = context.getString(R.string.reminders_notification_date_string, channelName, df.format(remindable.getStartTime()));
            inboxStyle.addLine(remindable.getName() + " " + dateText);
            titlesBuilder.append(remindable.getName());
            titlesBuilder.append(", ");
        }

        int remainder = totalCount - remindables.size();
        if (remainder > 0) {
            inboxStyle.setSummaryText(context.getResources().getString(R.string.reminders_n_reminders_more, remainder));
        }

        builder.setStyle(inboxStyle);
        // Cuts the trailing ", ". The loop has always run at least once, because this method is
        // reached only with two or more reminders.
        builder.setContentText(titlesBuilder.substring(0, titlesBuilder.length() - 2));

        // With sounds off, a repost while the earlier notification is still showing does not alert
        // again.
        builder.setOnlyAlertOnce(!enableSounds);

        buildAndNotify(builder, context);
    }

    /**
     * Common settings for both layouts: high-priority alarm category, public on the lock screen,
     * dismissed on tap, and an opaque blue light blinking one second on, one second off. The
     * content parameter becomes the title and ticker becomes the ticker text.
     */
    private static NotificationCompat.Builder getNotificationBuilder(PendingIntent notificationIntent, String content, String ticker, Context context) {
        return new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id_reminders))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentIntent(notificationIntent)
                .setContentTitle(content)
                .setLights(0xFF0000FF, 1000, 1000)
                .setAutoCancel(true)
                .setOngoing(false)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker(ticker);
    }

    /**
     * Builds the detailed notification for one reminder. Tapping its body sends
     * REMINDER_DEFAULT_ACTION back to the service. Only programs get a watch button
     * (REMINDER_START_PLAYBACK) and possibly a record button (REMINDER_SET_RECORDING), each
     * carrying the remindable in its extras.
     */
    private static void updateNotification(Remindable remindable, boolean playSound, Context context) {
        Intent defaultActionIntent = new Intent(context, ReminderService.class);
        ReminderManager.putRemindableToIntent(defaultActionIntent, remindable);
        defaultActionIntent.setAction("com.welvofen.privirel.ng.model.REMINDER_DEFAULT_ACTION");
        PendingIntent defaultActionPI = PendingIntent.getService(context, (int) System.currentTimeMillis(), defaultActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent setRecordingPI = null;
        String recordButtonText = null;
        PendingIntent watchButtonPendingIntent = null;
        String watchButtonText;

        boolean isProgram = remindable instanceof Program;
        if (isProgram) {
            Intent startPlayerIntent = new Intent(context, ReminderService.class);
            ReminderManager.putRemindableToIntent(startPlayerIntent, remindable);
            startPlayerIntent.setAction("com.welvofen.privirel.ng.model.REMINDER_START_PLAYBACK");
            watchButtonPendingIntent = PendingIntent.getService(context, (int)System.currentTimeMillis(), startPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent startRecordingIntent = new Intent(context, ReminderService.class);
            ReminderManager.putRemindableToIntent(startRecordingIntent, remindable);
            startRecordingIntent.setAction("com.welvofen.privirel.ng.model.REMINDER_SET_RECORDING");
            setRecordingPI = PendingIntent.getService(context, (int)System.currentTimeMillis(), startRecordingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Resources resources = context.getResources();
        recordButtonText = resources.getString(R.string.record_button);
        watchButtonText = resources.getString(R.string.reminder_action_watch);
        int watchButtonIconId = R.drawable.ic_notif_play;
        Channel recordingChannel = null;
        String channelName = "";

        if (isProgram) {
            // The channel from list 7 decides the watch button and is preferred for the name. The
            // channel from list 6 decides the record button and is the fallback for the name.
            Channel liveChannel = PrivirelApplication.getInstance().getChannelManager().getChannelData(((Program) remindable).getChannelId(), null, 7);
            recordingChannel = PrivirelApplication.getInstance().getChannelManager().getChannelData(((Program) remindable).getChannelId(), null, 6);

            if (liveChannel != null) {
                channelName = liveChannel.getName();
            } else if (recordingChannel != null) {
                channelName = recordingChannel.getName();
            }

            // Without a list-7 channel that has live TV access, the watch button is relabelled to
            // open the guide, which matches what doAction does in the same case.
            if (liveChannel == null || !liveChannel.hasLiveTvAccess()) {
                watchButtonText = resources.getString(R.string.reminders_open_epg);
                watchButtonIconId = R.drawable.ic_notif_epg;
            }

        } else if (remindable instanceof WatchableEvent) {
            // Events have no channel, so a fixed description string takes the channel's place in
            // the date line.
            channelName = context.getString(R.string.program_library_sport_description);
        }

        DateFormat df = new SimpleDateFormat(context.getString(R.string.reminders_notification_date_format), PrivirelApplication.getLocale());
        String dateText = context.getString(R.string.reminders_notification_date_string, channelName, df.format(remindable.getStartTime()));

        NotificationCompat.Builder builder = getNotificationBuilder(
                defaultActionPI,
                remindable.getName(),
                remindable.getName(),
                context)
                .setContentText(dateText);

        if (watchButtonPendingIntent != null) {
            builder.addAction(watchButtonIconId, watchButtonText, watchButtonPendingIntent);
        }

        // The record button needs a recordable channel from list 6; setRecordingPI is non-null
        // only for programs.
        if (recordingChannel != null && recordingChannel.isRecordable() && setRecordingPI != null) {
            builder.addAction(R.drawable.ic_notif_record, recordButtonText, setRecordingPI);
        }

        // The REMINDER_UPDATE_NOTIFICATION refresh passes false, so rebuilding after the channel
        // lists load does not alert a second time.
        if (!playSound) {
            builder.setOnlyAlertOnce(true);
        }

        buildAndNotify(builder, context);
    }

    /**
     * Started-only service; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Carries out the stored action once the channel lists are ready, or straight away for
     * recordings. hide cancels the notification and stopService ends the service. Playback and
     * recording taps are skipped while the keyguard restricts input and fall to the last branch,
     * which only stops the service and leaves the notification showing. Default taps run even when
     * locked.
     */
    private void doAction() {
        Utility.Log.v(TAG, "doAction: called: %s", action);

        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

        boolean hide = false;
        boolean stopService = false;

        if (("com.welvofen.privirel.ng.model.REMINDER_START_PLAYBACK".equals(action) && !myKM.inKeyguardRestrictedInputMode()) || "com.welvofen.privirel.ng.model.REMINDER_DEFAULT_ACTION".equals(action)) {
            hide = true;
            stopService = true;
            // A program opens the live player when its list-7 channel has live TV access, else the
            // guide for its list-6 channel. If neither channel is found, nothing opens, but the
            // notification is still hidden.
            if (remindable instanceof Program) {
                Program p = (Program)remindable;
                Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(p.getChannelId(), null, 7);
                if (channel != null && channel.hasLiveTvAccess()) {
                    startLivePlayer(channel);
                } else {
                    Channel epgChannel = PrivirelApplication.getInstance().getChannelManager().getChannelData(p.getChannelId(), null, 6);
                    if (epgChannel != null) {
                        startEpg(epgChannel);
                    }
                }
            } else if (remindable instanceof WatchableEvent) {
                // The event title is fetched asynchronously and opened on the main thread; a null
                // result or an error opens nothing.
                WatchableEvent wEvent = (WatchableEvent)remindable;
                PrivirelApplication.getInstance().getWatchableApi().getEventTitle(wEvent.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(we -> {
                            if (we != null) {
                                WatchableUtil.openWatchableDetails(we, null, null, this, null, true, false);
                            }

                        }, throwable -> {});
            }
        } else if ("com.welvofen.privirel.ng.model.REMINDER_UPDATE_NOTIFICATION".equals(action)) {
            // Rebuilds silently now that channel data is available; the notification is not
            // hidden.
            updateNotification(remindable, false, getApplicationContext());
            stopService = true;
        } else if ("com.welvofen.privirel.ng.model.REMINDER_SET_RECORDING".equals(action) && !myKM.inKeyguardRestrictedInputMode()) {
            // The service is stopped from the timer callback, not at the end of this method, so it
            // stays alive until addTimer reports back.
            hide = true;
            if (remindable instanceof Program) {
                Program p = (Program) remindable;
                TimerManager.getInstance().addTimer(p, 0, result -> {
                    stopSelf();
                }, null);
            }
        } else {
            stopService = true;
        }


        if (hide) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.reminder_notification_id);
        }

        if (stopService) {
            stopSelf();
        }

    }


    /**
     * Requests list 7, then list 6. A non-null result means the list is available now and the next
     * step runs at once; null means the listener continues the chain later. state records which
     * step is pending, and when both lists are ready at once, doAction runs within this call.
     */
    private void startChannelUpdate() {
        Utility.Log.v(TAG, "startChannelUpdate: called");
        state = ChannelResolveState.UpdatingLiveChannels;
        if (PrivirelApplication.getInstance().getChannelManager().getChannels(liveListener, 7) != null) {
            Utility.Log.v(TAG, "startChannelUpdate: live channels found");
            state = ChannelResolveState.UpdatingNonLiveChannels;
            if (PrivirelApplication.getInstance().getChannelManager().getChannels(nonLiveListener, 6) != null) {
                Utility.Log.v(TAG, "startChannelUpdate: non live channels found");
                state = ChannelResolveState.FinishedChannelUpdate;
                doAction();
            }
        }
    }

    /**
     * Opens MainActivity in a new task on tab 1, passing the program and channel ids so the
     * program details pane is shown, then logs a browsing event for the reminders view. Does
     * nothing for a null channel or a non-program remindable.
     */
    private void startEpg(Channel channel) {
        if (channel != null && this.remindable instanceof Program) {
            Utility.Log.v(TAG, "startEpg: starting epg, channel id: %d", channel.getChannelId());

            Intent epgIntent = new Intent(getApplicationContext(), MainActivity.class);
            epgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            epgIntent.putExtra("goto_tab", 1);
            epgIntent.putExtra("program_id", ((Program)remindable).getProgramId());
            epgIntent.putExtra("channel", channel.getChannelId());
            epgIntent.putExtra("program_details_pane", true);
            getApplicationContext().startActivity(epgIntent);
            PrivirelAnalytics.browsing.logContentBrowsingExpand("reminders-view", null, new PrivirelContent("channel", ((Program)this.remindable).getName(), ((Program)this.remindable).getId(), ((Program)this.remindable).getType().name(), null, channel.getName(), channel.getId()));
        }
    }

    /**
     * Starts PlayerActivity in a new task with a live stream built from the channel's name,
     * scrambled flag and id.
     */
    private void startLivePlayer(Channel channel) {
        if (channel != null && this.remindable instanceof Program) {
            Utility.Log.v(TAG, "startPlayerOrEpg: starting livetv player, channel id: %d", channel.getChannelId());

            Intent playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            LiveStream liveStream = new LiveStream(channel.getName(), channel.isScrambled(), channel.getChannelId());
            PlayerHelper.openLiveStreamPlayer(liveStream, getApplicationContext(), playerIntent);
        }
    }

    /**
     * Only logs.
     */
    @Override
    public void onDestroy() {
        Utility.Log.v(TAG, "onDestroy: called");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utility.Log.v(TAG, "onStartCommand: called");

        // Handled before the busy check, so a dismissal clears the flag even while another request
        // is in progress. It returns NOT_STICKY because there is nothing to resume.
        if (intent != null && "com.welvofen.privirel.ng.model.REMINDER_NOTIFICATION_CLEARED".equals(intent.getAction())) {
            PrivirelApplication.getInstance().getReminderManager().setNotificationState(false);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // A second request while one is in progress is dropped, not queued. Since state never
        // returns to Waiting, one instance serves a single request.
        if (state != ChannelResolveState.Waiting) {
            Utility.Log.v(TAG, "onStartCommand: already handling notification");
            return Service.START_STICKY;
        }

        // A sticky restart can deliver a null intent; with nothing stored to resume, the service
        // just stops.
        if (intent == null) {
            stopSelf();
            return Service.START_STICKY;
        }

        action = intent.getAction();

        // remindable is replaced only when the intent has extras, so an intent without extras on a
        // fresh instance fails the null check below.
        if (intent.getExtras() != null) {
            this.remindable = ReminderManager.getRemindableFromIntent(intent);
        }

        if (this.remindable == null) {
            Utility.Log.e(TAG, "onStartCommand: missing remindable object!");
            stopSelf();
            return Service.START_STICKY;
        }

        // Playback, refresh and default taps need channel data, so they wait for both channel
        // lists. Recording goes straight to doAction.
        if ("com.welvofen.privirel.ng.model.REMINDER_START_PLAYBACK".equals(intent.getAction()) || "com.welvofen.privirel.ng.model.REMINDER_UPDATE_NOTIFICATION".equals(intent.getAction()) || "com.welvofen.privirel.ng.model.REMINDER_DEFAULT_ACTION".equals(intent.getAction())) {
            Utility.Log.v(TAG, "onHandleIntent: %s, remindable: %s", action, remindable.getName());
            startChannelUpdate();
        } else if ("com.welvofen.privirel.ng.model.REMINDER_SET_RECORDING".equals(intent.getAction())) {
            Utility.Log.v(TAG, "onHandleIntent: REMINDER_SET_RECORDING");
            state = ChannelResolveState.RecordingProgram;
            doAction();
        } else {
            Utility.Log.e(TAG, "onHandleIntent: action not recognized");
            stopSelf();
        }

        return Service.START_STICKY;
    }


    /**
     * Last step of the channel chain: once list 6 is available, marks the update finished and runs
     * the action. On error the service stops without acting and the notification stays.
     */
    private class NonLiveChannelListener implements ChannelManager.ChannelListListener {
        @Override
        public void onChannelListAvailable() {
            state = ChannelResolveState.FinishedChannelUpdate;
            doAction();
        }

        @Override
        public void onChannelListError() {
            Utility.Log.e(TAG, "onDestroy: onChannelListError called for non live channels");
            stopSelf();
        }
    }

    /**
     * Continues after list 7 arrives by requesting the second list through the overload that takes
     * no list type. If that list is ready now, the action runs here; otherwise nonLiveListener
     * finishes the chain.
     */
    private class LiveChannelListener implements ChannelManager.ChannelListListener {
        @Override
        public void onChannelListAvailable() {
            if (PrivirelApplication.getInstance().getChannelManager().getChannels(nonLiveListener) != null) {
                state = ChannelResolveState.FinishedChannelUpdate;
                doAction();
            }
        }

        @Override
        public void onChannelListError() {
            Utility.Log.e(TAG, "onChannelListError: called for live channel");
            stopSelf();
        }
    }
}
