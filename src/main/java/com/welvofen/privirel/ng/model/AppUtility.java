package com.welvofen.privirel.ng.model;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.model.download.OfflineDownload;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.recordings.RecordingsRemovedActionEvent;
import com.welvofen.privirel.player.RecordingPlayability;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Transformation;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import privirel.model.CredentialManager;
import privirel.model.TimeTools;
import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Credentials;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Watchable;

/**
 *
 * Static helper methods for the application.
 */
public abstract class AppUtility {

    /**
     * Log tag for this class, taken from the simple class name.
     */
    public static final String TAG = AppUtility.class.getSimpleName();

    /**
     * Cache built lazily by getLocaleMap. The first call fills it, and every later call reuses the
     * same map.
     */
    private static Map locales;

    /**
     * Matches a name ending in a space and a parenthesised token without whitespace. Group 1 is
     * the title and group 2 is the token: "Name (K12)" gives "Name" and "K12".
     */
    private static final Pattern contentRatingPattern = Pattern.compile("(.*) \\((\\S+)\\)$");

    /**
     * Fallback used when the application instance is missing or the stored locale name is unknown.
     */
    private static Locale defaultLocale = new Locale("fi", "FI");

    /**
     * Copies the base context configuration into the override but keeps the override's own uiMode.
     * This preserves a forced night or day mode while taking everything else from the base. A null
     * override is returned unchanged.
     */
    public static Configuration applyOverrideConfigurationFromBaseContext(Context baseContext, Configuration overrideConfig) {
        if (overrideConfig != null) {
            // uiMode must be saved before setTo, because setTo overwrites every field.
            int uiMode = overrideConfig.uiMode;
            overrideConfig.setTo(baseContext.getResources().getConfiguration());
            overrideConfig.uiMode = uiMode;
        }

        return overrideConfig;
    }

    /**
     * Returns true only when the Wi-Fi network info exists and reports connected. It returns false
     * when the connectivity service is missing.
     */
    public static boolean connectedToWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;
        boolean isConnected = true;

        if (connectivityManager != null) {
            wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        if (wifiInfo == null || !wifiInfo.isConnected()) {
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Create a new notification channel
     * @param notificationId the identifier for the channel
     * @param nameId the name that is visible to the user
     * @param descriptionId description text that shows the purpose of the channel
     * @param importance importance of the channel
     * @param sound Is the channel making a sound
     */
    private static void createNotificationChannel(final int notificationId, final int nameId, final int descriptionId, final int importance, final boolean sound) {
        // Notification channels exist only on API 26 and above. On older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = PrivirelApplication.getInstance().getApplicationContext();
            CharSequence name = context.getString(nameId);
            String description = context.getString(descriptionId);
            NotificationChannel channel = new NotificationChannel(context.getString(notificationId), name, importance);

            channel.setDescription(description);

            // Silent channels also turn off lights and vibration, not just the sound.
            if (!sound) {
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
            }

            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Delete recording from backend and make system aware that the recording is no longer there.
     *
     * @param recordingId Recording ID to delete.
     * @param action action to run after successful delete
     * @param onError consumer for errors
     */
    public static void deleteRecording(final long recordingId, final Action action, final Consumer<Throwable> onError) {
        // The removal event and the cache invalidation run only after the backend confirms the
        // delete. Errors reach onError only, and a null onError swallows them.
        PrivirelApplication.getInstance().getRestAPI().deleteRecording(recordingId).subscribe(() -> {
            EventBus.getDefault().post(new RecordingsRemovedActionEvent(new long[] { recordingId }));
            // The cached newest recordings list would otherwise still show the deleted recording.
            PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();

            if (action != null) {
                action.run();
            }
        }, (throwable) -> {
            if (onError != null) {
                onError.accept(throwable);
            }
        });
    }

    /**
     * Delete multiple recordings from backend and make system aware that the recordings are no longer there.
     *
     * @param recordingIds Recording IDs to delete.
     * @param action an action that is be run when delete of all recordings is completed
     * @param onError an action that is be run when delete of all recordings fails
     * @param referrer referrer for analytics
     */
    public static void deleteRecordings(final long[] recordingIds, final Action action, final Consumer onError, final String referrer) {
        // A null or empty array does nothing: no analytics, no request and no callbacks.
        if (recordingIds != null && recordingIds.length > 0) {
            PrivirelAnalytics.INSTANCE.getEngagement().logContentEngagementDeleteRecording(referrer, null,
                    new PrivirelContent("recording", "multiple recordings", Arrays.toString(recordingIds), null, null, null, null),
                    "click");

            // Callbacks are moved to the main thread because subscribers and the action may touch
            // UI. This differs from the single delete, which has no observeOn.
            PrivirelApplication.getInstance().getRestAPI().deleteRecordings(recordingIds)
                    .delay(0,TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                                EventBus.getDefault().post(new RecordingsRemovedActionEvent(recordingIds));
                                // The cached newest recordings list would otherwise still show the deleted recordings.
                                PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();

                                if (action != null) {
                                    action.run();
                                }
                            }
                            , (throwable) -> {
                                if (onError != null) {
                                    onError.accept(throwable);
                                }
                            });
        }
    }

    /**
     * Determines the preferred order of cover sizes depending on screen density and resolution
     * @param screenLayout the layout of screen
     * @param density the pixel density of the screen
     * @return list of covers sizes in desired priority order
     */
    public static ArrayList<String> determinePreferredCoverSizes(int screenLayout, float density) {
        // Sizes are listed largest first, and "medium" and "small" are always appended as
        // fallbacks. With screenLayout 1 and density 2.0 the result is xLarge, large, medium,
        // small. With density 1.5 and another layout it is medium, small.
        ArrayList<String> coverSizes = new ArrayList<>();
        double dpi = density;
        if (dpi >= 2.0 && screenLayout == 1) {
            coverSizes.add("xLarge");
        }
        // && binds tighter than ||. Any density above 1.5 qualifies, and exactly 1.5 qualifies
        // only with screenLayout 1.
        if (dpi > 1.5 || dpi == 1.5 && screenLayout == 1) {
            coverSizes.add("large");
        }
        Collections.addAll(coverSizes, "medium", "small");
        return coverSizes;
    }

    /**
     * Get logo url for a given channel ID. The url is retrieved from the channel information in {@link ChannelManager}.
     * @param channelId channel ID to get logo for.
     * @param resources Resources for application.
     * @param listener channel list listener which is given to ChannelManager if logo is initially not available for the given channel.
     *                 The listener should implement code to handle updating the logo image after channel data from backend is loaded.
     *
     * @see #getChannelLogoUrl(Channel, Resources)
     * @see #getChannelLogoUrl(Channel, Integer, Integer, Resources)
     *
     * @return URL for channel logo image
     */
    public static String getChannelLogoUrl(int channelId, Resources resources, ChannelManager.ChannelListListener listener) {
        // The listener is handed to getChannelData so the caller can be told when channel data
        // becomes available. If the data is not yet known, the URL can be null.
        return getChannelLogoUrl(PrivirelApplication.getInstance().getChannelManager().getChannelData(channelId, listener), resources);
    }

    /**
     * Get logo url based on resources given in resources.
     * @param channel channel data from which logo url is constructed.
     * @param resources Resources object from which sizing is determined.
     *
     * @see #getChannelLogoUrl(Channel, Integer, Integer, Resources)
     *
     * @return URL for channel logo image
     */
    public static String getChannelLogoUrl(Channel channel, Resources resources) {
        return getChannelLogoUrl(channel, null, null, resources);
    }

    /**
     * Get channel logo url based on the given width and height. If no width or height is given, the values are extracted from
     * integers named 'channel_logo_width' and 'channel_logo_height' in resources.
     *
     * @param channel channel data from which logo url is constructed.
     * @param width the width of the logo (optional)
     * @param height the height of the logo (optional)
     * @param resources application Resources. When no width or height is given, the values are fetched from here
     * @see #getChannelLogoUrl(Channel, Resources)
     *
     * @return URL for channel logo image
     */
    public static String getChannelLogoUrl(Channel channel, Integer width, Integer height, Resources resources) {
        // Each missing dimension is filled separately, so a caller may pass only width or only
        // height.
        if (width == null) {
            width = resources.getInteger(R.integer.channel_logo_width);
        }

        if (height == null) {
            height = resources.getInteger(R.integer.channel_logo_height);
        }

        // Returns null when the channel is null, even after the sizes have been resolved.
        return channel != null ? channel.getLogoURL(width, height) : null;
    }

    /**
     * Get Matcher for name of a content element, where the content rating has been appended. The format of the content rating series must be "(ABCD)".
     *
     * @param name Name string to be analyzed (e.g. movie name).
     * @return Matcher for the title on which find() has already succeeded. Returns null if the name parameter is null or the name has no rating.
     *
     * Example
     * <pre>
     *
     * Matcher m = AppUtility.getContentNameMatcher("Testi nimi (ABCD)");
     * if (m != null) {
     *      String titleWithOutRating = m.group(1); // Title without rating
     *      String rating = m.group(2); // Rating
     * }
     *
     * </pre>
     *
     */
    public static Matcher getContentNameMatcher(String name) {
        // Returns the matcher only after find() has succeeded, so callers can read the groups
        // without calling find() again.
        Matcher contentRatingMatcher = null;
        if (name != null) {
            Matcher matcher = contentRatingPattern.matcher(name);

            if (matcher.find()) {
                contentRatingMatcher = matcher;
            }
        }
        return contentRatingMatcher;
    }

    /**
     * Image widths for a cover: the first is the cover's own width (the screen width while the
     * cover is not laid out yet), the second the largest width worth loading, the screen width.
     */
    public static Pair<Integer, Integer> getCoverImageWidths(int coverWidth, Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return Pair.create(coverWidth > 0 ? coverWidth : screenWidth, screenWidth);
    }

    /**
     * Resolves the user's locale setting through the fixed map. Any name not in the map falls back
     * to fi_FI.
     */
    public static Locale getCurrentLocale() {
        Locale currentLocale = defaultLocale;

        // Guards against calls made before the application is created.
        if (PrivirelApplication.getInstance() == null) {
            return currentLocale;
        }

        String currentLocaleName = SettingsUtil.getLocaleName(PrivirelApplication.getInstance());
        Map localeMap = getLocaleMap();

        if (currentLocaleName != null && localeMap.containsKey(currentLocaleName)) {
            currentLocale = (Locale) localeMap.get(currentLocaleName);
        }

        return currentLocale;
    }

    /**
     * Returns content description for EPG recording indicator drawable.
     *
     * @param indicatorResource EPG recording state indicator resource
     * @see #getEPGRecordingIndicatorResourceForProgram(Program)
     *
     * @return content description for resource
     */
    public static String getEPGRecordingIndicatorContentDescription(int indicatorResource) {
        // Returns null for any drawable not listed here, including 0.
        String contentDescription = null;
        int resourceId = 0;

        if (indicatorResource == R.drawable.recording_single_off || indicatorResource == R.drawable.ic_epg_rec) {
            resourceId = R.string.epg_description_recordable;
        } else if (indicatorResource == R.drawable.recording_single || indicatorResource == R.drawable.ic_epg_recording) {
            resourceId = R.string.epg_description_recording;
        } else if (indicatorResource == R.drawable.recording_continuous || indicatorResource == R.drawable.ic_epg_continuous) {
            resourceId = R.string.epg_description_continous_recording;
        } else if (indicatorResource == R.drawable.button_live_play) {
            resourceId = R.string.epg_description_play;
        }

        if (resourceId != 0) {
            contentDescription = PrivirelApplication.getInstance().getResources().getString(resourceId);
        }

        return contentDescription;
    }

    /**
     * Gets recording state icon for program in EPG.
     *
     * @param program program to get state for
     * @return EPG recording state indicator resource
     */
    public static int getEPGRecordingIndicatorResourceForProgram(Program program) {
        // A program without a recording gets the recordable icon only while it has not ended. An
        // ended program gets 0, meaning no icon.
        Recording recording = program.getRecording();
        int resource = 0;

        if (recording == null) {
            boolean showOrangeIndicator = true;

            if (program.isEnded()) {
                showOrangeIndicator = false;
            }

            if (showOrangeIndicator) {
                resource = R.drawable.recording_single_off;
            }
        } else {
            // A finished recording shows the play button no matter whether it is a wildcard
            // recording.
            if (Recording.RecordingState.finished.equals(recording.getState())) {
                resource = R.drawable.button_live_play;
            } else {
                if (recording.isWildcard()) {
                    resource = R.drawable.recording_continuous;
                } else {
                    resource = R.drawable.recording_single;
                }
            }
        }

        return resource;
    }

    /**
     * Get a human readable text describing the expiration time of
     * a recording.
     *
     * @param res Resources
     * @param currentTime Current time
     * @param availableUntil Date until which the recording is available
     * @return Human readable text describing the expiration time
     */
    public static String getExpirationTimeText(Resources res, Date currentTime, Date availableUntil) {

        // Both instants are converted in the device zone, so the day difference follows local
        // calendar days rather than 24-hour blocks.
        ZonedDateTime currentTimeDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTime.getTime()), ZoneId.systemDefault());
        ZonedDateTime availableUntilDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(availableUntil.getTime()), ZoneId.systemDefault());

        LocalDate currentTimeLocalDate = currentTimeDateTime.toLocalDate() ;
        LocalDate availableUntilLocalDate = availableUntilDateTime.toLocalDate();
        // Period counts whole calendar years, months and days between the dates and ignores the
        // time of day.
        Period timeLeft = Period.between(currentTimeLocalDate, availableUntilLocalDate);

        int expirationYears = timeLeft.getYears();
        int expirationMonths = timeLeft.getMonths();
        int expirationDays = timeLeft.getDays();

        // Hours and minutes from the current time of day on the expiration date until the expiration
        LocalTime currentLocalTime = LocalTime.now(ZoneId.systemDefault());
        // Measures from the current clock time on the expiry date to the expiry instant. If expiry
        // is earlier in the day than now, this is negative, and negative hours and minutes are
        // never printed.
        long minutesBetween = availableUntilLocalDate.atTime(currentLocalTime).until(availableUntilDateTime, ChronoUnit.MINUTES);

        // For example, 150 minutes gives 2 hours and 30 minutes.
        int expirationHours = (int) (minutesBetween / 60);
        int expirationMinutes = (int) (minutesBetween % 60);

        List<Pair<Integer, Integer>> expirationValuesList = new ArrayList<>();

        // The list order is from largest unit to smallest, and the loop relies on that order.
        expirationValuesList.add(Pair.create(expirationYears, R.plurals.expiration_time_year));
        expirationValuesList.add(Pair.create(expirationMonths, R.plurals.expiration_time_month));
        expirationValuesList.add(Pair.create(expirationDays, R.plurals.expiration_time_day));
        expirationValuesList.add(Pair.create(expirationHours, R.plurals.expiration_time_hour));
        expirationValuesList.add(Pair.create(expirationMinutes, R.plurals.expiration_time_minute));

        // With no positive unit at all, only the prefix is returned.
        StringBuilder expirationStringBuilder = new StringBuilder(res.getString(R.string.expiration_time_prefix));

        boolean foundBiggerUnits = false;

        for (int i = 0; i < expirationValuesList.size(); i++) {
            Pair<Integer, Integer> expirationValuePair = expirationValuesList.get(i);

            // Only the first positive unit is printed. The one exception is exactly 1 year, which
            // also allows index 1, the months, to be printed when positive. Example: 1 year 3
            // months gives "1 year 3 months", and 2 years 3 months gives "2 years".
            if (expirationValuePair.first > 0 && (!foundBiggerUnits || i == 1)) {
                expirationStringBuilder.append(" ");
                expirationStringBuilder.append(res.getQuantityString(expirationValuePair.second, expirationValuePair.first, expirationValuePair.first));

                // With exactly one year, the months are shown as well; otherwise only the first unit is shown.
                if (i == 0 && expirationValuePair.first == 1) {
                    foundBiggerUnits = true;
                } else {
                    break;
                }
            }
        }

        return expirationStringBuilder.toString();
    }

    /**
     * Get formatted duration e.g. 1h 23min
     * @param context Context to fetch strings
     * @param durationInMs Duration in milliseconds
     * @return Formatted duration
     */
    public static String getFormattedDuration(Context context, long durationInMs) {
        // The cast to int applies to durationInMs before the division. A duration over
        // Integer.MAX_VALUE ms, about 24.8 days, overflows.
        int totalMin = (int) durationInMs / 60000;
        int hrs = totalMin / 60;
        int min = totalMin % 60;

        String formattedDuration;

        // Exactly 60 minutes is shown as "60 min" instead of as one hour. For example, 90 minutes
        // gives hours 1 and minutes 30.
        if (hrs == 1 && min == 0) {
            formattedDuration = context.getString(R.string.duration_under_hour, 60);
        } else if (hrs == 0) {
            formattedDuration = context.getString(R.string.duration_under_hour, min);
        } else if (hrs > 1 && min == 0) {
            formattedDuration = context.getString(R.string.duration_even_hour, hrs);
        } else {
            formattedDuration = context.getString(R.string.duration_hours_minutes, hrs, min);
        }

        return formattedDuration;
    }

    /**
     * Picks the largest whole unit. For example, 90000 s gives 1 day, 7200 s gives 2 hours, and 1
     * to 3599 s gives "less than one hour". Zero or negative means expired.
     */
    public static String getLicenseValidityString(OfflineDownload download, Context context) {
        long secondsLeft = PrivirelApplication.getInstance().getPrivirelDownloadManager().getLicenseValidity(download);

        long days = secondsLeft / 86400;
        if (days >= 1) {
            // The quantity is cast to int only to select the plural form. The formatted value
            // stays a long.
            return context.getResources().getQuantityString(R.plurals.offline_license_duration_days_template, (int) days, days);
        }

        long hours = secondsLeft / 3600;
        if (hours >= 1) {
            return context.getResources().getQuantityString(R.plurals.offline_license_duration_hours_template, (int) hours, hours);
        }

        if (secondsLeft > 0) {
            return context.getString(R.string.offline_licence_duration_less_than_one_hour);
        }

        return context.getString(R.string.offline_licence_expired);
    }

    /**
     * The lazy init is not synchronized. Concurrent first calls may each build a map, but they
     * build the same contents.
     */
    public static Map<String, Locale> getLocaleMap() {
        if (locales == null) {
            Map map = new HashMap();

            map.put("fi", new Locale("fi", "FI"));
            map.put("en", new Locale("en", "US"));
            map.put("sv", new Locale("sv", "SE"));

            locales = map;
        }

        return locales;
    }

    public static int getLoginPromptTextId() {
        // The remote config flag chooses the login prompt variant.
        return RemoteConfig.getInstance().getBoolean("remove_free_offer")
                ?  R.string.login_prompt_text_subscribe
                : R.string.login_prompt_text;
    }

    /**
     * Unknown or null playability falls back to the ordinary play icon.
     */
    public static int getPlayButtonOverlayForRecording(RecordingPlayability recordingPlayability) {
        int drawableId = R.drawable.ic_play;

        if (RecordingPlayability.MobileRestricted.equals(recordingPlayability)) {
            drawableId = R.drawable.ic_play_restricted_mobile;
        } else if (RecordingPlayability.CastingRestricted.equals(recordingPlayability)) {
            drawableId = R.drawable.ic_play_cc_restricted;
        }

        return drawableId;
    }

    /**
     * Watchables have no playability restrictions of their own, so they use the ordinary play
     * icon.
     */
    public static int getPlayButtonOverlayForWatchable(Watchable watchable) {
        return R.drawable.ic_play;
    }

    /**
     * Get a filename for which is unique per user.
     *
     * @param filename Filename.
     * @param context Application context.
     * @return Filename which is unique per user. If username is not found, the original filename is returned.
     */
    public static String getUserSpecificFilename(String filename, Context context) {
        CredentialManager credentialManager = CredentialManager.getInstance(context);
        Credentials credentials = credentialManager.getCredentials();
        String userSpecificFilename = filename;

        if (credentials != null && credentials.getUsername() != null) {
            // Characters not allowed in file names are replaced by underscores. For example, "a/b"
            // becomes "file_a_b".
            String fileNameFilter = "[?:\"*|/\\\\<>]";
            String filterReplacement = "_";

            userSpecificFilename = filename + filterReplacement + credentials.getUsername().replaceAll(fileNameFilter, filterReplacement);
        }

        return userSpecificFilename;
    }

    /**
     * The format is chosen by relative day. Days other than tomorrow, today and yesterday use the
     * earlier-time format.
     */
    public static String getWhenText(Context context, Date date) {
        int layout = R.string.nfp_timer_earlier_time;

        switch (TimeTools.getRelativeDay(date)) {
            case Tomorrow:
                layout = R.string.nfp_timer_tomorrow_time;
                break;
            case Today:
                layout = R.string.nfp_timer_today_time;
                break;
            case Yesterday:
                layout = R.string.nfp_timer_yesterday_time;
                break;
        }

        return TimeTools.formatDate(context.getResources().getString(layout), date);
    }

    /**
     *
     * Loads a channel logo into given {@link ImageView} using {@link ImageLoader}.
     * If no logo is found, no image is loaded.
     *
     * @param channelId Channel ID to load logo for.
     * @param imageView {@link ImageView} to load channel to.
     * @param listener Channel list listener that is given to {@link ChannelManager}.
     *                 The listener is called when initial channel data is loaded from {@link ChannelManager}.
     * @param context Application context.
     * @param placeholderResource The placeholder resource shown before the image is loaded. Not shown if this parameter is 0.
     *
     * @return True if a logo URL was found, false otherwise.
     */
    public static boolean loadChannelLogo(int channelId, ImageView imageView, ChannelManager.ChannelListListener listener, Context context, int placeholderResource, Transformation transformation) {
        // Passing null sizes makes the logo dimensions come from resources.
        return loadChannelLogo(PrivirelApplication.getInstance().getChannelManager().getChannelData(channelId, listener), imageView,
                null, null, context, placeholderResource, transformation);
    }

    /**
     * Convenience method for loading channel logo when a channel ID is given instead of {@link Channel} object.
     *
     * @see #loadChannelLogo(Channel, ImageView, Context, Transformation)
     * @see #loadChannelLogo(Channel, ImageView, Integer, Integer, Context, int, Transformation)
     */
    public static boolean loadChannelLogo(int channelId, ImageView imageView, ChannelManager.ChannelListListener listener, Context context, Transformation transformation) {
        return loadChannelLogo(channelId, imageView, listener, context, 0, transformation);
    }

    /**
     * Convenience method for loading channel logo based on resolution of the target {@link ImageView}. No placeholder resource is shown.
     *
     * @see #loadChannelLogo(Channel, ImageView, Integer, Integer, Context, int, Transformation)
     */
    public static boolean loadChannelLogo(Channel channelData, ImageView imageView, Context context, Transformation transformation) {
        return loadChannelLogo(channelData, imageView, null, null, context, 0, transformation);
    }

    /**
     * Convenience method for loading a channel logo based on given width and height parameters. If no width or height is given,
     * the size is loaded from resources. In addition if no channel data was found, a placeholder resource is shown.
     *
     * @param channelData Channel data for which logo is retrieved.
     * @param imageView ImageView to which image is loaded to.
     * @param width Width of the channel logo (optional - if no value is given, it is determined from resources as explained in {@link #getChannelLogoUrl(Channel, Integer, Integer, Resources)}).
     * @param height Height of the channel logo (optional - if no value is given, it is determined from resources as explained in {@link #getChannelLogoUrl(Channel, Integer, Integer, Resources)}).
     * @param context Application context.
     * @param placeholderResource Placeholder resource. Not shown if value is 0.
     *
     * @see #loadChannelLogo(int, ImageView, ChannelManager.ChannelListListener, Context, Transformation)
     * @see #loadChannelLogo(Channel, ImageView, Context, Transformation)
     *
     * @return True if a logo URL was found (i.e. loading logo), false otherwise.
     */
    public static boolean loadChannelLogo(Channel channelData, ImageView imageView, Integer width, Integer height, Context context, int placeholderResource, Transformation transformation) {
        boolean success = false;

        // Without an ImageView or a context nothing is done and false is returned.
        if (imageView != null && context != null) {
            String imageURL = AppUtility.getChannelLogoUrl(channelData, width, height, context.getResources());

            // The content description is set before loading, so accessibility gets the name even
            // when no logo exists.
            if (channelData != null && !TextUtils.isEmpty(channelData.getName())) {
                imageView.setContentDescription(channelData.getName());
            }

            if (imageURL != null) {
                ImageLoader.loadImage(context, imageURL, imageView, placeholderResource, transformation);
                success = true;
            } else {
                // Clears the view when there is no URL and no placeholder, so a recycled view does
                // not keep an old logo.
                if (placeholderResource != 0) {
                    imageView.setImageResource(placeholderResource);
                } else {
                    imageView.setImageDrawable(null);
                }
            }
        }

        return success;
    }

    public static void openUrlToWebView(Context context, int urlResource) {
        final String urlContent = context.getString(urlResource);
        ActivityUtil.openUrlToWebView(context, urlContent);
    }

    /**
     * Sets the action bar title of the given activity.
     *
     * @param activity the activity containing the action bar we want to change.
     * @param title the title to set.
     */
    public static void setActionBarTitle(Activity activity, String title) {
        // Only an AppCompatActivity has a support action bar. Any other activity, including null,
        // is logged and ignored.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionbar = ((AppCompatActivity) activity).getSupportActionBar();

            if (null != actionbar) {
                actionbar.setTitle(title);
            }
        } else {
            Utility.Log.e(TAG, "setActionBarTitle: Activity is not a AppCompatActivity!");
        }
    }

    /**
     * Sets action bar title for fragments. Fetches the activity from fragment.
     *
     * @param fragment fragment, where activity can be fetched
     * @param titleTextResource string resource ID for title
     *
     */
    public static void setActionBarTitle(Fragment fragment, int titleTextResource) {
        setActionBarTitle(fragment, fragment.getString(titleTextResource));
    }

    /**
     * Sets action bar title for fragments. Fetches the activity from fragment.
     *
     * @param fragment fragment, where activity can be fetched
     * @param title actionbar title
     *
     */
    public static void setActionBarTitle(Fragment fragment, String title) {
        // If the fragment is detached, getActivity returns null and only the log entry results.
        setActionBarTitle(fragment.getActivity(), title);
    }

    /**
     * Scale an image uniformly so that it covers the whole screen and anchor it
     * to the top left.
     *
     * @param resource Drawable resource.
     * @param imageView ImageView to update.
     * @param context Context to get resource and display metrics.
     *
     * @return the drawable in question or null if it isn't loadable
     */
    public static Drawable setImageMatrixUniformFromTop(int resource, ImageView imageView, Context context) {

        Drawable loadingAnimation = context.getResources().getDrawable(resource);

        if (loadingAnimation != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Matrix m = imageView.getImageMatrix();
            // The larger of the two factors is used so the image covers both dimensions, with the
            // excess cropped at the right or bottom. A drawable with an intrinsic size of 0 or -1
            // gives an infinite or negative scale.
            float scaleToDisplayWidth = dm.widthPixels / (float)loadingAnimation.getIntrinsicWidth();
            float scaleToDisplayHeight = dm.heightPixels / (float)loadingAnimation.getIntrinsicHeight();
            float scale = Math.max(scaleToDisplayWidth, scaleToDisplayHeight);
            m.setScale(scale, scale, 0f, 0f);

            // The scale type must be MATRIX, or the custom matrix is ignored.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(m);
            imageView.invalidate();
        }

        return loadingAnimation;
    }

    public static void setupNotificationChannels() {
        // Registers all app channels at once. Creating a channel that already exists updates only
        // its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(R.string.notification_channel_id_push_notifications_general,
                    R.string.notification_channel_push_notifications_general_name,
                    R.string.notification_channel_push_notifications_general_description,
                    NotificationManager.IMPORTANCE_DEFAULT, true);

            createNotificationChannel(R.string.notification_channel_id_reminders,
                    R.string.notification_channel_reminders_name,
                    R.string.notification_channel_reminders_description,
                    NotificationManager.IMPORTANCE_DEFAULT, true);

            // The cast channel is silent: no sound, lights or vibration.
            createNotificationChannel(R.string.notification_channel_id_cast,
                    R.string.notification_channel_cast_name,
                    R.string.notification_channel_cast_description,
                    NotificationManager.IMPORTANCE_DEFAULT, false);

            createNotificationChannel(R.string.notification_channel_id_recommendations, R.string.notification_channel_recommendations_name,
                    R.string.notification_channel_recommendations_description,
                    NotificationManager.IMPORTANCE_DEFAULT, true);
        }
    }

    /**
     * Overlays a span that disables underlining on the range of each URL span. The links stay
     * clickable, and the same Spannable is modified in place and returned.
     */
    public static Spannable stripUnderline(Spannable string) {
        URLSpan[] spans = string.getSpans(0, string.length(), URLSpan.class);

        for (final URLSpan urlSpan: spans) {
            UnderlineSpan underlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint textPaint) {
                    textPaint.setUnderlineText(false);
                }
            };

            // A flags value of 0 is used, so the span has default behaviour.
            string.setSpan(underlineSpan, string.getSpanStart(urlSpan), string.getSpanEnd(urlSpan), 0);
        }
        return string;
    }

    /**
     * Copies the current configuration before changing it, so the original context's resources are
     * left unchanged.
     */
    public static Context wrapContextWithLocale(Context context, Locale locale) {
        Configuration newConfiguration = new Configuration(context.getResources().getConfiguration());
        newConfiguration.setLocale(locale);
        return context.createConfigurationContext(newConfiguration);
    }
}
