/*
 * Follows a reminder from the guide to the player. The test notes the first guide row's programme,
 * arms the next programme's reminder from its details pane, and checks the alarm time and the
 * reminders list. It then switches that reminder off, adds one for the first programme and hands
 * its alarm intent to the receiver by hand. The posted notification's watch action, run through
 * ReminderService, must start PlayerActivity. One ReminderManager from the application serves
 * every step.
 */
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
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import privirel.ng.data.Program;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {

    @Test
    public void reminderIsArmedListedAndItsNotificationOpensThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ReminderManager reminders = PrivirelApplication.getInstance().getReminderManager();
        MainActivity home = EpgFragmentTest.openGuide("anna", "anna-pass");
        ((RecyclerView) home.findViewById(R.id.epg_phone_recycler_view)).getChildAt(0).performClick();
        // The first row's click started the programme's activity; its key_program extra is the
        // programme whose reminder is fired later.
        Program onAir = shadowOf(home).getNextStartedActivity().getParcelableExtra("key_program");

        // The user allows exact alarms and notifications and switches on the reminder of the next programme:
        // an alarm for the receiver goes off at its start, and the reminder list shows it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Row 1 opens the details pane of the next programme. Its reminder switch shows only once
        // the pane's data has loaded, hence the wait.
        DetailsPaneActivity details = EpgFragmentTest.openDetails(home, 1);
        Wait.until(() -> details.findViewById(R.id.reminder_switch).isShown());
        details.findViewById(R.id.reminder_switch).performClick();
        // Index 0 is the reminder just armed, since no other was added before it.
        Remindable next = (Remindable) reminders.getUpcomingReminders().get(0);
        assertEquals(((TextView) details.findViewById(R.id.details_program_name)).getText().toString(), next.getName());
        // The next scheduled alarm must trigger exactly at the programme's start, in epoch
        // milliseconds.
        assertEquals(next.getStartTime().getTime(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_reminders, 0);
        Activity list = Robolectric.buildActivity(GenericDialogFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // AppStart.describe renders the list's views as text, and the programme name must appear
        // in it within quotes.
        assertTrue(AppStart.describe(list.getWindow().getDecorView()).contains('"' + next.getName() + '"'));

        // Switched off again, it is removed. A reminder whose time has come: once the channel lists are loaded, the
        // system delivers its alarm to the receiver, which posts the notification.
        details.findViewById(R.id.reminder_switch).performClick();
        assertTrue(reminders.getUpcomingReminders().isEmpty());
        // getLiveChannelData with a null second argument returns non-null once the channel of the
        // first programme is known.
        Wait.until(() -> PrivirelApplication.getInstance().getChannelManager().getLiveChannelData(onAir.getChannelId(), null) != null);
        reminders.addReminder(onAir, app);
        // The alarm's PendingIntent is unwrapped to the intent saved in it, which must name
        // ReminderBroadcastReceiver.
        Intent fired = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ReminderBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        // Robolectric does not fire the alarm by itself, so the receiver is called directly with
        // that intent.
        new ReminderBroadcastReceiver().onReceive(app, fired);
        // The notification is looked up by reminder_notification_id, and its title must be the
        // programme's name.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.reminder_notification_id);
        assertEquals(onAir.getName(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Its watch action opens the player on the channel.
        Notification.Action watch = notification.actions[0];
        // actions[0] is checked by its label to be the watch action.
        assertEquals(app.getString(R.string.reminder_action_watch), watch.title.toString());
        // The action's intent is delivered to a built ReminderService, as the system would start
        // it, with flags 0 and start id 1.
        Robolectric.buildService(ReminderService.class, shadowOf(watch.actionIntent).getSavedIntent()).create().startCommand(0, 1);
        // The player may be started only after looper work, so the application's started
        // activities are peeked without being consumed until PlayerActivity appears.
        Wait.until(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && PlayerActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }
}
