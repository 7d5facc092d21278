package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ng.ui.epg.DetailsPaneActivity;
import com.welvofen.privirel.ng.ui.epg.EpgFragmentTest;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {

    @Test
    public void reminderSetInTheGuideNotifiesAndWatchOpensThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity home = EpgFragmentTest.openGuide();
        String next = ((TextView) ((RecyclerView) home.findViewById(R.id.epg_phone_recycler_view)).getChildAt(1)
                .findViewById(R.id.guide_program_text)).getText().toString();
        DetailsPaneActivity details = EpgFragmentTest.openDetails(home, 1);
        Wait.until(() -> details.findViewById(R.id.reminder_switch).isShown());

        // The user allows exact alarms and notifications, then switches the reminder on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        details.findViewById(R.id.reminder_switch).performClick();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis())));
        // The system delivers the alarm's broadcast to the receiver it names.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        new ReminderBroadcastReceiver().onReceive(app, fired);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(R.id.reminder_notification_id);
        assertEquals(next, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification.Action watch = notification.actions[0];
        assertEquals(app.getString(R.string.reminder_action_watch), watch.title.toString());

        // The reminder list shows it among the active ones.
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_reminders, 0);
        Activity list = Robolectric.buildActivity(GenericDialogFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(AppStart.describe(list.getWindow().getDecorView()).contains('"' + next + '"'));

        Intent action = shadowOf(watch.actionIntent).getSavedIntent();
        Robolectric.buildService(ReminderService.class, action).create().startCommand(0, 1);
        Wait.until(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && PlayerActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }
}
