/*
 * Keeps reminders in two in-memory lists, upcoming and triggered, and persists only the upcoming
 * ones to a private SharedPreferences file as three JSON string sets, one per reminder type.
 * initializeReminders loads the stored sets, sorts each entry into upcoming, ongoing or dropped,
 * rewrites storage and schedules an alarm. One one-shot RTC_WAKEUP broadcast alarm is kept,
 * identified by its action and request code 0, and each call to scheduleReminder replaces it with
 * one aimed at the next upcoming trigger or the soonest triggered end. Adding or removing an
 * upcoming reminder stores the list, reschedules and notifies the registered listeners.
 * markRemindersTriggered moves reminders that are due, and scheduleAndNotifyTriggeredReminder then
 * reschedules and reports them.
 */
package com.welvofen.privirel.ng.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.data.PopularProgram;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.mediamorph.data.WatchableEvent;

public class ReminderManager {
    private static final String TAG = ReminderManager.class.getSimpleName();

    /**
     * scheduleAndNotifyTriggeredReminder calls remindersTriggered and then remindersFinished on
     * each listener in turn; reminderChanged receives true from addReminder and false from
     * removeUpcomingReminder.
     */
    public interface ReminderListener {
        void remindersTriggered(List<Remindable> jobs);

        void remindersFinished();

        void reminderChanged(Remindable remindable, boolean reminderSet);
    }

    /**
     * Sorts by end time ascending, so index 0 of the triggered list is the reminder that ends
     * soonest; a null end time would throw.
     */
    private static class EndTimeComparator implements Comparator<Remindable> {
        @Override
        public int compare(Remindable reminder1, Remindable reminder2) {

            return reminder1.getEndTime().compareTo(reminder2.getEndTime());
        }
    }

    // Time window within which reminders are considered to trigger at the same time, to deal with Doze mode.
    //
    // Reminders which are to be triggered within this duration of another reminder are triggered with it.
    private long getDozeGroupingDuration() {
        // 10 × 60000 = 600000 ms.
        return 10 /*min*/ * 60000;
    }

    /**
     * Raw list of Remindable objects not yet triggered; it is the only list written to storage,
     * and scheduleReminder sorts it in place with Collections.sort and no comparator, so its
     * elements must be mutually Comparable.
     */
    private final ArrayList upcomingReminders = new ArrayList<>();
    /**
     * Not persisted; after a restart, readReminders rebuilds it from stored reminders whose
     * trigger time has passed but whose end has not.
     */
    private final ArrayList triggeredReminders = new ArrayList<>();
    /**
     * A copy-on-write list lets listeners be added or removed during the notification loops
     * without a ConcurrentModificationException, because each loop iterates a snapshot.
     */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    private final Context context;

    /**
     * The PendingIntent of the alarm scheduled last, kept so removeAlarm can cancel it directly.
     */
    private PendingIntent alarmIntent = null;
    private boolean notificationVisible = false;

    public ReminderManager(Context context) {
        this.context = context;
    }

    public void addListener(ReminderListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ReminderListener listener) {
        listeners.remove(listener);
    }

    /**
     * On Android 12 (S) and later, if exact alarms are not permitted, this opens the settings
     * screen with the context passed as a parameter and returns false without adding anything.
     * Otherwise it appends without checking for duplicates, then stores, reschedules and notifies,
     * so the stored set and the alarm both include the new reminder before listeners hear of it.
     */
    public boolean addReminder(Remindable remindable, Context context) {
        Utility.Log.v(TAG, "addReminder: called: %s", remindable.toString());
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                PermissionUtil.INSTANCE.goToExactAlarmSettings(context);
                return false;
            }
        }
        upcomingReminders.add(remindable);
        storeReminders();
        scheduleReminder();
        notifySingleReminderChange(remindable, true);
        return true;
    }

    /**
     * Looks only at upcoming reminders that are RestProgram instances, so triggered reminders and
     * other types are never returned; the result is empty when nothing matches.
     */
    public List<RestProgram> getRemindersForChannel(int channelId) {
        List reminderPrograms = new ArrayList<>();
        for (Object obj : upcomingReminders) {
            if (obj instanceof RestProgram) {
                RestProgram program = (RestProgram) obj;
                if (program.getChannelId() == channelId) {
                    reminderPrograms.add(program);
                }
            }
        }
        return reminderPrograms;
    }

    /**
     * Returns a clone of the list containing all triggered reminders.
     */
    public List getTriggeredReminders() {
        // The clone is shallow: callers get a new list, but the reminder objects are shared with
        // this manager.
        return (List) triggeredReminders.clone();
    }

    /**
     * Returns a clone of the list containing all upcoming reminders.
     */
    public List getUpcomingReminders() {
        return (List) upcomingReminders.clone();
    }

    /**
     * Checks only the upcoming list by equals, so a reminder that has already been triggered
     * reports false.
     */
    public boolean hasReminder(Remindable remindable) {
        return upcomingReminders.contains(remindable);
    }

    /**
     * readReminders must run first so that scheduleReminder sees the loaded lists; readReminders
     * clears the upcoming list but not the triggered one.
     */
    public void initializeReminders() {
        readReminders();
        scheduleReminder();
    }

    public boolean isNotificationVisible() {
        return notificationVisible;
    }

    /**
     * Example: an offset of 300 s gives 300000 ms, so the window is max(300000, 600000) = 600000
     * ms and a reminder starting 8 minutes from now is moved; with 900 s the window becomes 900000
     * ms. Neither storage nor the alarm is updated here, so callers follow up with
     * scheduleAndNotifyTriggeredReminder.
     */
    public void markRemindersTriggered() {
        // Reminders starting within the larger of reminder_alarm_offset and getDozeGroupingDuration()
        // from now are triggered together

        long reminderAlarmOffsetMillisecs =
                PrivirelApplication.getInstance()
                        .getSettingsManager()
                        .getSettings()
                        .getReminderAlarmOffset()
                        * 1000L;

        long groupingWindow = Math.max(reminderAlarmOffsetMillisecs, getDozeGroupingDuration());

        long groupThreshold = System.currentTimeMillis() + groupingWindow;

        Iterator iter = upcomingReminders.iterator();

        while (iter.hasNext()) {
            Remindable remindable = (Remindable) iter.next();
            // The boundary is inclusive: a start exactly at the threshold is triggered now.
            if (remindable.getStartTime().getTime() <= groupThreshold) {
                iter.remove();
                triggeredReminders.add(remindable);
            }
        }
    }

    /**
     * Drops triggered reminders whose end is at or before now; upcoming reminders, storage and the
     * alarm are left unchanged.
     */
    public void removePastReminders() {
        long now = System.currentTimeMillis();

        Iterator iter = triggeredReminders.iterator();

        while (iter.hasNext()) {
            Remindable remindable = (Remindable) iter.next();
            if (remindable.getEndTime().getTime() <= now) {
                iter.remove();
            }
        }
    }

    /**
     * Clears both lists, cancels the notification, wipes the whole preference file including all
     * three keys, and cancels the alarm; listeners receive no reminderChanged calls.
     */
    public void removeReminders() {
        upcomingReminders.clear();
        triggeredReminders.clear();
        ReminderUtil.cancelReminderNotification(context);
        SharedPreferences.Editor edit =
                context.getSharedPreferences("remindersPreferences", Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.apply();
        removeAlarm();
    }

    /**
     * Removes reminder from the triggered reminders list and updates alarm.
     */
    public void removeTriggeredReminder(Remindable remindable) {
        // Storage is not written because the triggered list is never persisted.
        triggeredReminders.remove(remindable);
        scheduleReminder();
    }

    /**
     * Remove upcoming reminder from a reminders list, updates storage and alarm.
     */
    public void removeUpcomingReminder(Remindable remindable) {
        upcomingReminders.remove(remindable);
        storeReminders();
        scheduleReminder();
        notifySingleReminderChange(remindable, false);
    }

    /**
     * The alarm is rescheduled before the listeners run, and each listener receives the live
     * triggered list rather than a clone, so it sees later changes to that list.
     */
    public void scheduleAndNotifyTriggeredReminder() {
        scheduleReminder();
        for (Object listener : listeners) {
            ReminderListener reminderListener = (ReminderListener) listener;
            reminderListener.remindersTriggered(triggeredReminders);
            reminderListener.remindersFinished();
        }
    }

    /**
     * The previous alarm is cancelled first, so at most one reminder alarm is pending after the
     * call, and none when both lists are empty.
     */
    public void scheduleReminder() {
        removeAlarm();

        long now = System.currentTimeMillis();

        int reminderAlarmOffsetMillisecs =
                PrivirelApplication.getInstance()
                        .getSettingsManager()
                        .getSettings()
                        .getReminderAlarmOffset()
                        * 1000;
        long groupingWindow = getDozeGroupingDuration();

        Remindable alarmReminder = null;
        long alarmTime = -1;

        if (upcomingReminders.size() > 0) {
            // The first element after the natural-order sort sets the alarm at its start minus the
            // offset; example: a start of 20:00 with a 300 s offset gives 19:55.
            Collections.sort(upcomingReminders);
            alarmReminder = (Remindable) upcomingReminders.get(0);
            alarmTime = alarmReminder.getStartTime().getTime() - reminderAlarmOffsetMillisecs;
        }

        if (triggeredReminders.size() > 0) {
            // Example: at 19:00, a triggered reminder ending at 19:05 and an upcoming one starting
            // at 20:00 give an alarm at max(19:10, 19:05) = 19:10, which is now plus the 10-minute
            // grouping window.
            Collections.sort(triggeredReminders, new EndTimeComparator());
            // If there are not upcoming reminders or a reminder is finishing before next reminder, set
            // the alarm to trigger the reminder.
            if (alarmReminder == null ||
                    ((Remindable)triggeredReminders.get(0)).getEndTime().getTime() < alarmReminder.getStartTime().getTime()) {
                alarmReminder = (Remindable)triggeredReminders.get(0);

                // Set to the latest of endTime or now + groupingWindow
                alarmTime = Math.max(
                        now + groupingWindow,
                        alarmReminder.getEndTime().getTime() );
            }
        }

        if (alarmReminder != null && alarmTime != -1) {
            Intent intent = new Intent(context, ReminderBroadcastReceiver.class);
            intent.setAction("com.welvofen.privirel.ng.model.REMINDER_TRIGGERED");

            // The same component, action and request code 0 as in removeAlarm make both calls
            // refer to the same PendingIntent, so scheduling again replaces the alarm instead of
            // adding one; FLAG_IMMUTABLE is needed when targeting Android 12 and later.
            alarmIntent =
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Exact when permitted, and allowed while idle so the reminder can fire in Doze mode;
            // the alarm is one-shot and must be scheduled again after each trigger.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                    && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
            }
        }
    }

    /**
     * Notifies the listeners that a reminder was added or removed.
     */
    private void notifySingleReminderChange(Remindable remindable, boolean contains) {

        for (Object listener : listeners) {
            ReminderListener reminderListener = (ReminderListener) listener;
            reminderListener.reminderChanged(remindable, contains);
        }
    }

    /**
     * Each stored reminder is upcoming while start − offset + 10000 ms is still after now.
     * Example: a start of 20:00 with a 300 s offset stays upcoming until 19:55:10. After that it
     * is triggered if its end is later than now, and otherwise it is dropped.
     */
    private void readReminders() {
        upcomingReminders.clear();

        SharedPreferences prefs =
                context.getSharedPreferences(
                        "remindersPreferences", Context.MODE_PRIVATE);

        List programs = readProgramReminders(prefs);
        List popularPrograms = readPopularProgramReminders(prefs);
        List watchableEvents = readWatchableEventReminders(prefs);

        List<Remindable> reminders = new ArrayList();

        if (!Utility.isEmpty(programs)) {
            reminders.addAll(programs);
        }

        if (!Utility.isEmpty(popularPrograms)) {
            reminders.addAll(popularPrograms);
        }

        if (!Utility.isEmpty(watchableEvents)) {
            reminders.addAll(watchableEvents);
        }

        long now = System.currentTimeMillis();
        int alarmOffset =
                PrivirelApplication.getInstance()
                        .getSettingsManager()
                        .getSettings()
                        .getReminderAlarmOffset()
                        * 1000;

        for (Remindable remindable : reminders) {
            // Remindable is considered upcoming up to the time when the reminder would be triggered,
            // including an extra adjustment of 10 secs.
            if (remindable.getStartTime().getTime() - alarmOffset + 10000 > now) {
                Utility.Log.v(TAG, "readReminders: remindable is upcoming: %s", remindable.getName());
                upcomingReminders.add(remindable);
            }
            else if (remindable.getEndTime().getTime() > now) {
                // Program reminder is ongoing
                Utility.Log.v(TAG, "readReminders: remindable is ongoing: %s", remindable.getName());
                triggeredReminders.add(remindable);
            }
            else {
                Utility.Log.v(TAG, "readReminders: remindable is in past: %s", remindable.getName());
            }
            // Do not add past 'reminders' to lists
        }

        // Store upcoming reminders so that other entries are purged from preferences
        storeReminders();
    }

    /**
     * Missing keys give an empty list; each string is deserialized by plain Gson reflection, so a
     * malformed entry makes Gson throw and stops the whole read.
     */
    private List readPopularProgramReminders(SharedPreferences prefs) {
        List reminders = new ArrayList();

        Set<String> reminderStrings = prefs.getStringSet("popular_reminders", null);
        Gson gson = new Gson();
        if (reminderStrings != null) {
            for (String reminderString : reminderStrings) {
                Utility.Log.v(TAG, "readReminders: %s", reminderString);
                PopularProgram reminder = gson.fromJson(reminderString, PopularProgram.class);
                reminders.add(reminder);
            }
        }

        return reminders;
    }

    /**
     * Entries are the strings that storeReminders writes with Program.toJsonString and are read
     * back with Program.readProgram.
     */
    private List readProgramReminders(SharedPreferences prefs) {
        List reminders = new ArrayList();

        Set<String> reminderStrings = prefs.getStringSet("reminders", null);
        if (reminderStrings != null) {
            for (String reminderString : reminderStrings) {
                Utility.Log.v(TAG, "readReminders: %s", reminderString);
                JsonObject jsonObject = GsonUtil.parseJsonObject(reminderString);
                Program reminder = Program.readProgram(jsonObject);
                reminders.add(reminder);
            }
        }

        return reminders;
    }

    private List readWatchableEventReminders(SharedPreferences prefs) {
        List reminders = new ArrayList();

        Set<String> reminderStrings = prefs.getStringSet("watchable_event_reminders", null);
        if (reminderStrings != null) {
            for (String reminderString : reminderStrings) {
                Utility.Log.v(TAG, "readReminders: %s", reminderString);
                WatchableEvent reminder = readWatchableEvent(reminderString);
                reminders.add(reminder);
            }
        }

        return reminders;
    }

    /**
     * Reads the fields written by writeWatchableEvent; start and end are stored as epoch
     * milliseconds.
     */
    private WatchableEvent readWatchableEvent(String jsonString) {
        WatchableEvent watchableEvent = new WatchableEvent();

        JsonObject jsonObject = GsonUtil.parseJsonObject(jsonString);

        watchableEvent.setId(GsonUtil.readString(jsonObject, "id", null));
        watchableEvent.setName(GsonUtil.readString(jsonObject, "name", null));
        watchableEvent.setStartTime(GsonUtil.readMillisSinceDate(jsonObject, "startTime"));
        watchableEvent.setEndTime(GsonUtil.readMillisSinceDate(jsonObject, "endTime"));
        watchableEvent.setType(GsonUtil.readString(jsonObject, "type", null));

        return watchableEvent;
    }

    /**
     * The held PendingIntent is null after a process restart even though AlarmManager may still
     * hold the alarm, so a matching PendingIntent is rebuilt and cancelled as well.
     */
    private void removeAlarm() {
        if (alarmIntent != null) {
            alarmIntent.cancel();
            alarmIntent = null;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ReminderBroadcastReceiver.class);
        intent.setAction("com.welvofen.privirel.ng.model.REMINDER_TRIGGERED");

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public void setNotificationState(boolean notificationState) {
        notificationVisible = notificationState;
    }

    /**
     * Writes only upcoming reminders, split by type into three sets; the order of the instanceof
     * checks decides which key an object matching more than one type goes to, and objects of other
     * types are not stored. All three keys are always written, even when empty, so old entries are
     * replaced, and apply writes to disk asynchronously.
     */
    private void storeReminders() {
        Set<String> programStringSet = new HashSet<>(),
                popularProgramStringSet = new HashSet<>(),
                watchableEventStringSet = new HashSet<>();

        Gson gson = new Gson();

        for (Remindable remindable : (ArrayList<Remindable>) upcomingReminders) {
            if (remindable instanceof Program) {
                programStringSet.add(((Program)remindable).toJsonString());
            }else if (remindable instanceof PopularProgram) {
                popularProgramStringSet.add(gson.toJson(remindable));
            }else if (remindable instanceof WatchableEvent) {
                watchableEventStringSet.add(writeWatchableEvent((WatchableEvent)remindable));
            }
        }

        SharedPreferences.Editor edit =
                context.getSharedPreferences("remindersPreferences", Context.MODE_PRIVATE)
                        .edit();

        edit.putStringSet("reminders", programStringSet);
        edit.putStringSet("popular_reminders", popularProgramStringSet);
        edit.putStringSet("watchable_event_reminders", watchableEventStringSet);
        edit.apply();
    }

    /**
     * A null start or end time is written as 0.
     */
    private String writeWatchableEvent(WatchableEvent watchableEvent) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("id", watchableEvent.getId());
        jsonObject.addProperty("name", watchableEvent.getName());

        long startTimeMs =
                watchableEvent.getStartTime() != null ? watchableEvent.getStartTime().getTime() : 0;
        jsonObject.addProperty("startTime", startTimeMs);
        long endTimeMs = watchableEvent.getEndTime() != null ? watchableEvent.getEndTime().getTime() : 0;
        jsonObject.addProperty("endTime", endTimeMs);

        jsonObject.addProperty("type", watchableEvent.getType());

        return jsonObject.toString();
    }

    /**
     * Returns null when the intent has no extras or no nested bundle; a serialized value that is
     * not a Remindable causes a ClassCastException.
     */
    public static Remindable getRemindableFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Bundle remindableBundle = extras.getBundle("com.welvofen.privirel.remindable_bundle");
            if (remindableBundle != null) {
                return (Remindable)remindableBundle.getSerializable("remindable");
            }
        }
        return null;
    }

    /**
     * The reminder goes into a nested Bundle under its own extra key, which is the layout
     * getRemindableFromIntent reads back.
     */
    public static void putRemindableToIntent(Intent intent, Remindable remindable) {
        Bundle remindableBundle = new Bundle();
        remindableBundle.putSerializable("remindable", remindable);
        intent.putExtra("com.welvofen.privirel.remindable_bundle", remindableBundle);
    }

}
