/*
 * Package-private static shortcuts that hand reminder notification creation and cancellation
 * straight to ReminderService.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;

import java.util.List;

abstract class ReminderUtil {

    static void cancelReminderNotification(Context context) {
        ReminderService.cancelReminderNotification(context);
    }

    static void createReminderNotification(List<Remindable> remindables, boolean enableSounds, Context context) {
        ReminderService.createReminderNotification(remindables, enableSounds, context);
    }
}
