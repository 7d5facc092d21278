/*
 * Intercepts incoming push broadcasts and re-sends each one to Firebase's receiver after a random
 * delay, logging a view event when it schedules one. Every matching broadcast is aborted here, so
 * when pushes are disabled in settings the message is dropped. The delayed copy names
 * FirebaseInstanceIdReceiver as its class, so it reaches Firebase directly instead of coming back
 * to this receiver.
 */
package com.welvofen.privirel.ng.ui.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import privirel.model.Utility;

public class PushNotificationInterceptor extends BroadcastReceiver {
    private static final String TAG = PushNotificationInterceptor.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (("com.google.android.c2dm.intent.RECEIVE").equals(intent.getAction())) {
            if (SettingsUtil.isPushNotificationsAllowed(context)) {
                // Random delay in minutes
                int random = new SecureRandom().nextInt((int) RemoteConfig.getInstance().getLong("notification_max_delay"));
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The copy keeps the original action and extras; setClass makes it an explicit
                // broadcast.
                Intent notificationIntent = new Intent(intent);
                notificationIntent.setClass(context, FirebaseInstanceIdReceiver.class);

                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                // Redeliver the notification to Firebase after the delay
                Instant instant = Instant.now().plus(random, ChronoUnit.MINUTES);
                // RTC does not wake the device, so delivery may slip past the chosen time while
                // asleep. Request code 1234 with UPDATE_CURRENT means a later push replaces an
                // earlier pending one.
                alarmManager.set(AlarmManager.RTC, instant.toEpochMilli(),
                        PendingIntent.getBroadcast(context, 1234, notificationIntent, flags));

                // Log analytics event for the delayed notification
                Utility.Log.d(TAG, "push notification delayed until %s", instant.toString());
                // Same label and title extras as the click event, so view and click can be paired.
                String googleAnalyticsLabel = intent.getStringExtra("ga_event_label");
                String notificationTitle = PrivirelFirebaseMessagingService.getNotificationTitle(intent);
                PrivirelContainer container = new PrivirelContainer("notification", null, null);
                PrivirelContent content = new PrivirelContent("news", notificationTitle, googleAnalyticsLabel, null, null, null, null);
                PrivirelAnalytics.INSTANCE.getNews().logCommunicationNewsItemView("notification", container, content, 1);
            }
            // Stops this ordered broadcast from reaching other receivers now; Firebase sees only
            // the delayed copy, if one was scheduled.
            abortBroadcast();
        }
    }
}
