package privirel.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Calendar-day helpers in the device's time zone.
 */
public final class TimeTools {

    public enum RelativeDay {
        Yesterday,
        Today,
        Tomorrow,
        /**
         * Any day other than yesterday, today or tomorrow.
         */
        Other,
    }

    private TimeTools() {
    }

    /**
     * The day of the date relative to today.
     */
    public static RelativeDay getRelativeDay(Date date) {
        return getRelativeDay(date, new Date());
    }

    /**
     * The day of the date relative to the day of the reference date.
     */
    public static RelativeDay getRelativeDay(Date date, Date reference) {
        // Counts calendar days, not 24-hour spans. For example, 23:30 and 00:15 the next morning
        // are one day apart, which gives Tomorrow. Past dates give negative numbers.
        long days = ChronoUnit.DAYS.between(toLocalDate(reference), toLocalDate(date));
        if (days == -1) {
            return RelativeDay.Yesterday;
        } else if (days == 0) {
            return RelativeDay.Today;
        } else if (days == 1) {
            return RelativeDay.Tomorrow;
        }
        return RelativeDay.Other;
    }

    public static String formatDate(String pattern, Date date) {
        // A new formatter on each call, because SimpleDateFormat instances are not safe to share
        // between threads.
        return new SimpleDateFormat(pattern, PrivirelApplication.getLocale()).format(date);
    }

    /**
     * The ends of today and of tomorrow, as the midnights that follow them, for the day of the
     * given date, or of now when it is null.
     */
    public static Date[] getEndOfTodayAndTomorrow(Date date) {
        LocalDate today = toLocalDate(date != null ? date : new Date());
        ZoneId zone = ZoneId.systemDefault();
        // atStartOfDay follows the zone's rules, so days with a daylight saving change are
        // handled. A date at 15:00 on day D gives 00:00 of D+1 and of D+2.
        return new Date[] {
                Date.from(today.plusDays(1).atStartOfDay(zone).toInstant()),
                Date.from(today.plusDays(2).atStartOfDay(zone).toInstant()),
        };
    }

    private static LocalDate toLocalDate(Date date) {
        // Uses the system default zone at the time of the call, so a zone change takes effect at
        // once.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
