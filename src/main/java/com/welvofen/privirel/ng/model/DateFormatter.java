package com.welvofen.privirel.ng.model;

import android.content.Context;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import privirel.model.TimeTools;

/**
 * Date and time texts shown in the UI, with the patterns from resources and the application
 * locale, plus fixed formats for analytics and the event API.
 */
public class DateFormatter {

    private static final String PLAYER_ANALYTICS_TIME_PATTERN = "dd.MM.yyyy HH:mm";

    private final Context context;
    /**
     * These formats are built once and shared by every call; SimpleDateFormat keeps state while
     * formatting, so each instance must be used from one thread at a time.
     */
    private final SimpleDateFormat dayNameWithDateFormat;
    private final SimpleDateFormat dateAndTimeFormat;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat recordingDateTimeFormat;
    private final SimpleDateFormat recordingTodayTimeFormat;

    public DateFormatter(Context context) {
        this.context = context;
        // The locale is read once here; a later change of the application locale reaches only
        // getSimpleHourFormat, which reads it on each call.
        Locale locale = PrivirelApplication.getLocale();
        dayNameWithDateFormat = new SimpleDateFormat(context.getString(R.string.date_format_day_name_with_date), locale);
        dateAndTimeFormat = new SimpleDateFormat(context.getString(R.string.date_format_full), locale);
        timeFormat = new SimpleDateFormat(context.getString(R.string.date_format_time), locale);
        recordingDateTimeFormat = new SimpleDateFormat(context.getString(R.string.recording_item_date_time), locale);
        recordingTodayTimeFormat = new SimpleDateFormat(context.getString(R.string.timer_item_today_time), locale);
    }

    /**
     * For example "Mon 4.3.".
     */
    public String getDayNameWithDate(Date date) {
        return dayNameWithDateFormat.format(date);
    }

    /**
     * "Today" and "Tomorrow" for those days, otherwise the day name with the date.
     */
    public String getDayNameWithDateAndTodayTomorrowSpecialHandling(Date date) {
        switch (TimeTools.getRelativeDay(date)) {
            case Today:
                return context.getString(R.string.timer_item_today);
            case Tomorrow:
                return context.getString(R.string.date_tomorrow);
            default:
                return getDayNameWithDate(date);
        }
    }

    public String formatToDateAndTime(Date date) {
        return dateAndTimeFormat.format(date);
    }

    public String formatTime(Date date) {
        return timeFormat.format(date);
    }

    /**
     * Start time of a recording: only the time for today, the date and time for other days.
     */
    public String formatRecordingTime(Date date, TodayChecker todayChecker) {
        // Whether the date is today is decided by the given checker from epoch milliseconds, not
        // by TimeTools as above.
        return (todayChecker.isToday(date.getTime()) ? recordingTodayTimeFormat : recordingDateTimeFormat).format(date);
    }

    /**
     * A new format for the hour labels of the programme guide.
     */
    public SimpleDateFormat getSimpleHourFormat() {
        // A fresh instance on each call, so the caller may change it without affecting the formats
        // above.
        return new SimpleDateFormat(context.getString(R.string.date_format_time), PrivirelApplication.getLocale());
    }

    /**
     * The date at midnight of its day in the device's time zone.
     */
    public static Date dateTimeToBareDate(Date date) {
        // Uses the device's default time zone; 18:30:15.250 on any day becomes 00:00:00.000 of the
        // same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * For example "04.03.2024 18:00".
     */
    public static String formatPlayerAnalyticsTime(Date date) {
        // Locale.ROOT keeps the text independent of the app language; the time is in the device's
        // time zone.
        return new SimpleDateFormat(PLAYER_ANALYTICS_TIME_PATTERN, Locale.ROOT).format(date);
    }

    /**
     * ISO 8601 in UTC to the second, for example "2024-03-04T16:00:00Z".
     */
    public static String formatToEventApiDate(Date date) {
        // Truncating first drops the fraction from Instant.toString: 16:00:00.750Z prints as
        // "16:00:00Z", not "16:00:00.750Z".
        return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
