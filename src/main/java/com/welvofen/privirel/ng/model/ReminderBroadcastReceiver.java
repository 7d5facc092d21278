/*
 * Handles a reminder broadcast by having the ReminderManager mark due reminders as triggered and
 * drop past ones. It then shows, refreshes or cancels the reminder notification and schedules the
 * next reminder. Boot completion is only logged.
 */
package com.welvofen.privirel.ng.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.model.Utility;

public class ReminderBroadcastReceiver extends BroadcastReceiver {

   private static final String TAG = ReminderBroadcastReceiver.class.getSimpleName();

   @Override
   public void onReceive(Context context, Intent intent) {
      if (intent == null) {
         return;
      }
      Utility.Log.v(TAG, "onReceive: action: %s", intent.getAction());
      if( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {
         Utility.Log.v(TAG, "onReceive: boot completed");
      }
      else if ("com.welvofen.privirel.ng.model.REMINDER_TRIGGERED".equals(intent.getAction()) ) {
         Utility.Log.v(TAG, "onReceive: reminder event triggered");
         ReminderManager reminderManager = PrivirelApplication.getInstance().getReminderManager();
         // Counts triggered reminders before and after marking; a longer list afterwards means new
         // reminders fired, which shows the notification even when none was visible.
         List triggeredReminders = reminderManager.getTriggeredReminders();
         reminderManager.markRemindersTriggered();
         List allReminders = reminderManager.getTriggeredReminders();
         boolean newReminders = allReminders.size() > triggeredReminders.size();
         reminderManager.removePastReminders();
         // After pruning, an empty list cancels the notification. Otherwise a visible notification
         // is refreshed, or a new one is shown when reminders were added.
         if (reminderManager.getTriggeredReminders().size() == 0) {
            ReminderUtil.cancelReminderNotification(context);
         }
         else if( newReminders || reminderManager.isNotificationVisible() ) {
            ReminderUtil.createReminderNotification(reminderManager.getTriggeredReminders(), newReminders, context);
         }
         reminderManager.scheduleAndNotifyTriggeredReminder();
      }
   }
}
