package privirel.model;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import privirel.ng.data.NamedItem;

/**
 * Static helpers shared by the whole app: logging, emptiness checks, device and app information,
 * Parcel helpers and small string and URL tools.
 */
public final class Utility {

    /**
     * Hop limit for getRedirectedURL. After this many redirects, the last Location is returned
     * without being requested.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * A leading "... elokuva: " label that the EPG puts in front of some programme names.
     */
    private static final Pattern NAME_PREFIX_PATTERN = Pattern.compile("^(\\S+ )?elokuva: ", Pattern.CASE_INSENSITIVE);

    /**
     * A trailing age rating such as " (12)" or " (S)".
     */
    private static final Pattern NAME_RATING_PATTERN = Pattern.compile("(.*) \\((\\S+)\\)$");

    /**
     * Characters left as they are by {@link #encodeUrl(String)}, so the URL keeps its structure
     * and escapes already in it.
     */
    private static final String URL_ALLOWED_CHARACTERS = ":/?#[]@!$&'()*+,;=%~";

    private Utility() {
    }

    /**
     * Logging through android.util.Log. With format arguments the message is built with
     * String.format; without them it is logged as it is.
     */
    public static class Log {
        /**
         * Setting this to true silences every level of this class at once.
         */
        public static boolean FORCE_DISABLED = false;

        public static boolean isEnabled(int level) {
            return !FORCE_DISABLED;
        }

        public static void v(String tag, String fmt, Object... args) {
            if (isEnabled(android.util.Log.VERBOSE)) {
                android.util.Log.v(tag, format(fmt, args));
            }
        }

        public static void d(String tag, String fmt, Object... args) {
            if (isEnabled(android.util.Log.DEBUG)) {
                android.util.Log.d(tag, format(fmt, args));
            }
        }

        public static void i(String tag, String fmt, Object... args) {
            if (isEnabled(android.util.Log.INFO)) {
                android.util.Log.i(tag, format(fmt, args));
            }
        }

        public static void w(String tag, String fmt, Object... args) {
            if (isEnabled(android.util.Log.WARN)) {
                android.util.Log.w(tag, format(fmt, args));
            }
        }

        public static void e(String tag, String fmt, Object... args) {
            if (isEnabled(android.util.Log.ERROR)) {
                android.util.Log.e(tag, format(fmt, args));
            }
        }

        /**
         * When the third argument is a Throwable, this overload wins over the plain varargs e().
         * The stack trace is then logged instead of being passed as a format argument.
         */
        public static void e(String tag, String fmt, Throwable t, Object... args) {
            if (isEnabled(android.util.Log.ERROR)) {
                android.util.Log.e(tag, format(fmt, args), t);
            }
        }

        /**
         * Without args, fmt skips String.format, so a literal '%' in a plain message cannot throw.
         */
        private static String format(String fmt, Object... args) {
            return args == null || args.length == 0 ? fmt : String.format(fmt, args);
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * For example "com.welvofen.privirel/5.1.0 (Linux; Android 14; Pixel 7 Build/UQ1A)".
     */
    public static String getUserAgentString(Context context) {
        return context.getPackageName() + "/" + getAppVersionString(context)
                + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }

    public static String getChromecastUserAgentString(Context context) {
        return getUserAgentString(context) + " Chromecast";
    }

    /**
     * Platform name sent to the content APIs (path parameters, play and cart requests).
     */
    public static String getPlatform() {
        return isDeviceTV() ? "androidtv" : "android";
    }

    /**
     * Platform query parameter of the REST and EPG APIs.
     */
    public static String getPlatformString() {
        return getPlatform();
    }

    /**
     * Client type of usage statistics, the same values NPS feedback sends.
     */
    public static String getUsageStatsPlatform() {
        return isDeviceTV() ? "ANDROID_TV" : "ANDROID";
    }

    public static String getAppVersionString(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? (int) PackageInfoCompat.getLongVersionCode(info) : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 are enough here, because only the basic version fields are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Utility", "getPackageInfo: package not found", e);
            return null;
        }
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7"; the manufacturer is left out when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison ignores case in Locale.ROOT, so "Google" and "Pixel 7" give "Google Pixel
        // 7", while "samsung" and "Samsung X1" give just "Samsung X1".
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static boolean isDeviceTV() {
        // The UI mode is read through the application instance, so callers need not pass a
        // context.
        UiModeManager uiModeManager = (UiModeManager) PrivirelApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean hasPlayServices() {
        // Only SUCCESS counts; services that are present but need an update give false.
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(PrivirelApplication.getInstance()) == ConnectionResult.SUCCESS;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is false when there is no connectivity service or no active network. A
        // network that exists but is not connected also gives false.
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean readBoolean(Parcel in) {
        // Any non-zero byte reads as true; writeBoolean only ever writes 0 or 1.
        return in.readByte() != 0;
    }

    public static void writeBoolean(boolean value, Parcel dest) {
        dest.writeByte((byte) (value ? 1 : 0));
    }

    /**
     * Pairs with {@link #writeDate(Date, Parcel)}; -1 stands for a null date.
     */
    public static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    public static void writeDate(Date date, Parcel dest) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    /**
     * The activity behind a context, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity getActivity(Context context) {
        // The walk stops at the first Activity. A base context that is not a ContextWrapper, or is
        // null, ends it with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Follows the redirects of the URL with the given user agent and returns the final URL. An
     * error status throws a ResolveError with the status and the response body; a failed TLS
     * handshake throws one with code 0 and "ssl_handshake_error".
     */
    public static URL getRedirectedURL(URL url, String userAgent) throws IOException, ResolveError {
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Each hop is handled here, so every request carries the User-Agent and the final
                // URL is known.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", userAgent);
                int code;
                try {
                    code = connection.getResponseCode();
                } catch (SSLHandshakeException e) {
                    throw new ResolveError(0, "ssl_handshake_error");
                }
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    // A 3xx without a Location header is taken as the final URL.
                    if (location == null) {
                        return url;
                    }
                    url = new URL(url, location);
                } else if (code >= 400) {
                    // The body comes from the error stream and is null when the server sent none.
                    throw new ResolveError(code, readBody(connection.getErrorStream()));
                } else {
                    // Codes below 300 end the walk at this URL. So does -1, which means the answer
                    // was not valid HTTP.
                    return url;
                }
            } finally {
                // This runs on every path, including the throws above.
                connection.disconnect();
            }
        }
        return url;
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    /**
     * The URI without the named query parameters; other parameters keep their order.
     */
    public static Uri removeUriQueryParameters(Uri uri, String... names) {
        // Names are matched exactly. Values of one name are grouped at its first position:
        // removing c from a=1&b=2&a=3&c=4 gives a=1&a=3&b=2.
        List<String> removed = Arrays.asList(names);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!removed.contains(name)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // The result is a copy in an ArrayList. Unlike Arrays.asList, it can grow and does not
        // write through to items.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * The integer value of the text, or 0 when it is null or not a number.
     */
    public static int parseInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42. Values beyond the int range
            // throw and give 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The name without a leading film label, e.g. "Elokuva: Title (12)" gives "Title (12)".
     */
    public static String stripNamePrefix(String name) {
        if (name == null) {
            return null;
        }
        // Only a match at the very start is removed. An optional single word before the label is
        // removed with it, e.g. "Abc elokuva: X" gives "X".
        return NAME_PREFIX_PATTERN.matcher(name).replaceFirst("");
    }

    /**
     * The name without the leading film label and the trailing age rating, e.g.
     * "Elokuva: Title (12)" gives "Title".
     */
    public static String stripName(String name) {
        String stripped = stripNamePrefix(name);
        if (stripped == null) {
            return null;
        }
        // The rating must come last and contain no spaces. So "A (b) (12)" gives "A (b)", while "A
        // (part 2)" stays as it is.
        Matcher matcher = NAME_RATING_PATTERN.matcher(stripped);
        return matcher.find() ? matcher.group(1) : stripped;
    }

    /**
     * Appends the names of the items separated by ", ". With capitalizeFirst the first letter of
     * the result is upper case, e.g. "Drama, comedy".
     */
    public static void joinNames(StringBuilder sb, List<? extends NamedItem> items, boolean capitalizeFirst) {
        // Only text appended here is touched; earlier content of sb is neither separated nor
        // capitalized.
        int start = sb.length();
        for (NamedItem item : items) {
            String name = item.getName();
            // Null and empty names are skipped without leaving an empty ", " slot.
            if (isEmpty(name)) {
                continue;
            }
            if (sb.length() > start) {
                sb.append(", ");
            }
            sb.append(name);
        }
        // When nothing was appended, sb stays unchanged and no letter is capitalized.
        if (capitalizeFirst && sb.length() > start) {
            sb.setCharAt(start, Character.toUpperCase(sb.charAt(start)));
        }
    }

    /**
     * Percent-encodes the characters a URL may not hold as they are (spaces, letters outside
     * ASCII); the URL's own separators and existing escapes stay.
     */
    public static String encodeUrl(String url) {
        // '%' is kept, so "a%20b" stays as it is. "a b" becomes "a%20b", and "ä" becomes its UTF-8
        // escape "%C3%A4".
        return url == null ? null : Uri.encode(url, URL_ALLOWED_CHARACTERS);
    }
}
