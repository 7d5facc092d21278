/*
 * Static state ties the shadows together: install sets the flag that PlayServices and Framework
 * check, castContext builds the single CastContext, connect fills session and client, and receive
 * keeps the receiver's last status. A test calls install, lets the app fetch the shared
 * CastContext and register listeners through Sessions, then calls connect. Messages the client
 * sends reach receive through a proxy, and answers return on the main looper. reset puts every
 * field back to its starting value.
 */
package com.welvofen.privirel;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.internal.zzar;
import com.google.android.gms.cast.internal.zzn;
import com.google.android.gms.cast.zzr;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.cast.zzbf;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Play services and the Cast framework, which Robolectric lacks (shadows for every test, robolectric.properties).
 * Play services stay absent, as Robolectric has them, until a test calls {@link #install()}; the framework's
 * CastContext then gives the app a session manager, and {@link #connect()} starts a session with a receiver
 * device, as the user picking one in the cast dialog; the session reads the device from the route's extras. The
 * session's RemoteMediaClient is the library's own; only the device at the other end is stood in for: it answers
 * the media messages (LOAD, PLAY, PAUSE, SEEK, STOP, GET_STATUS) with the MEDIA_STATUS the Cast media protocol
 * defines, and keeps the media that the last LOAD starts with ({@link #loaded()}).
 * Built for play-services-cast-framework 22.1.0, whose internal names (zz...) it uses where it must.
 */
public final class CastStandIn {
    /** The friendly name that the receiver device announces. */
    public static final String DEVICE_NAME = "Living Room TV";
    /**
     * Read by the PlayServices and Framework shadows; while false they defer to the real
     * implementations.
     */
    private static boolean installed;
    /**
     * Built lazily by castContext on first use and reused until reset.
     */
    private static CastContext castContext;
    /**
     * The current session; Connection decides isConnected by comparing against it, and
     * endCurrentSession sets it to null.
     */
    private static CastSession session;
    /**
     * Created by connect, returned by the Receiver shadow's getRemoteMediaClient, and the target
     * of every answer receive posts.
     */
    private static RemoteMediaClient client;
    private static JSONObject loaded;
    /**
     * The single media status of the receiver, null before any LOAD and after STOP; PLAY, PAUSE
     * and SEEK change it only while it is non-null.
     */
    private static JSONObject status;
    /**
     * Filled by the Sessions shadow whatever session type a listener registers for, and notified
     * by connect and endCurrentSession.
     */
    private static final List<SessionManagerListener<Session>> listeners = new ArrayList<>();

    private CastStandIn() {
    }

    /** Play services present, with the Cast framework. */
    public static void install() {
        installed = true;
    }

    /** The user picks the receiver device: a session starts and its listeners are told. */
    @SuppressWarnings("unchecked")
    public static CastSession connect() {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the default media receiver's category and the shared CastContext's options, so
        // castContext runs here even if the app never asked for it.
        session = new CastSession(app, CastMediaControlIntent.categoryForCast(
                CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID), "standin-session",
                castContext(app).getCastOptions(), null, null);
        // Calls onStarting by reflection with the route extras from device(), so the session reads
        // the receiver device from them as it would from a picked route.
        ReflectionHelpers.callInstanceMethod(session, "onStarting", ClassParameter.from(Bundle.class, device()));
        client = new RemoteMediaClient(new zzar(null));
        // The proxy given to zzs handles every call on zzr that the client makes.
        client.zzs((zzr) Proxy.newProxyInstance(zzr.class.getClassLoader(), new Class<?>[]{zzr.class},
                (proxy, method, args) -> {
                    // Only a zzh call reaches the receiver, its first two arguments taken as
                    // namespace and JSON message text; the call still gets a default return value
                    // below.
                    if (method.getName().equals("zzh")) {
                        receive((String) args[0], new JSONObject((String) args[1]));
                    }
                    // Default return by type: false, 0, 1.0 for a double, a completed Task with a
                    // null result for Task types, null for anything else.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : type == double.class ? 1.0
                            : type.getName().endsWith("Task") ? Tasks.forResult(null) : null;
                }));
        // Iterates a copy so a listener can add or remove listeners during its callbacks; each
        // listener gets starting, then started with the session id "standin-session".
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
            listener.onSessionStarted(session, "standin-session");
        }
        return session;
    }

    /** The route extras of the receiver, as the framework gets them: the device it announces, parcelled. */
    private static Bundle device() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Writes the two strings in the safe-parcel layout that CastDevice.CREATOR reads back
        // below.
        SafeParcelWriter.writeString(parcel, 2, "standin-receiver", false);
        SafeParcelWriter.writeString(parcel, 4, DEVICE_NAME, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds before reading; after the writes the position sits at the end of the data.
        parcel.setDataPosition(0);
        Bundle extras = new Bundle();
        CastDevice.CREATOR.createFromParcel(parcel).putInBundle(extras);
        // Recycled only after the device has been read and copied into the bundle, which no longer
        // needs the parcel.
        parcel.recycle();
        return extras;
    }

    /** The media of the first item of the LOAD that the receiver got last, or null. */
    public static JSONObject loaded() {
        return loaded;
    }

    public static void reset() {
        installed = false;
        castContext = null;
        session = null;
        client = null;
        loaded = null;
        status = null;
        listeners.clear();
    }

    /** The receiver device: plays what it is asked to and answers each request with its media status. */
    private static void receive(String namespace, JSONObject message) throws JSONException {
        String type = message.getString("type");
        // A queue LOAD keeps its items in order; a LOAD with a single media becomes a one-item
        // list with itemId 1.
        if (type.equals("LOAD")) {
            JSONObject queue = message.optJSONObject("queueData");
            JSONArray items = new JSONArray();
            if (queue != null) {
                JSONArray sent = queue.getJSONArray("items");
                for (int i = 0; i < sent.length(); i++) {
                    // Numbers the sent item objects in place from 1, so a queue of three gets ids
                    // 1, 2 and 3.
                    items.put(sent.getJSONObject(i).put("itemId", i + 1));
                }
            } else {
                items.put(new JSONObject().put("itemId", 1).put("media", message.getJSONObject("media")));
            }
            // Always the first item's media, even when startIndex makes another item current.
            loaded = items.getJSONObject(0).getJSONObject("media");
            // Example: three items with startIndex 2 make item 3 current, so currentItemId is 3
            // and media is the third item's; a startIndex past the list makes getJSONObject throw
            // JSONException.
            int current = queue != null ? queue.optInt("startIndex") : 0;
            // A fresh status on every LOAD with mediaSessionId 1; currentTime defaults to 0, and
            // playerState is PLAYING unless the message sets autoplay to false.
            status = new JSONObject().put("mediaSessionId", 1).put("playbackRate", 1).put("supportedMediaCommands", 15)
                    .put("volume", new JSONObject().put("level", 1).put("muted", false))
                    .put("items", items).put("currentItemId", current + 1)
                    .put("media", items.getJSONObject(current).getJSONObject("media"))
                    .put("currentTime", message.optDouble("currentTime", 0))
                    .put("playerState", message.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED");
        } else if (status != null && (type.equals("PLAY") || type.equals("PAUSE"))) {
            status.put("playerState", type.equals("PLAY") ? "PLAYING" : "PAUSED");
        } else if (status != null && type.equals("SEEK")) {
            // optDouble without a default yields NaN when the message has no currentTime.
            status.put("currentTime", message.optDouble("currentTime"));
        } else if (type.equals("STOP")) {
            // STOP ends the media session, so this and later answers carry an empty status list
            // until the next LOAD.
            status = null;
        }
        // Every message, including GET_STATUS and any unknown type, gets a MEDIA_STATUS answer
        // with its own requestId and the current status.
        JSONObject answer = new JSONObject().put("type", "MEDIA_STATUS").put("requestId", message.optLong("requestId"))
                .put("status", status != null ? new JSONArray().put(status) : new JSONArray());
        // Posted rather than delivered inline, so the client handles the answer only after the
        // sending call returns and the test idles the main looper.
        new Handler(Looper.getMainLooper()).post(() -> client.onMessageReceived(null, namespace, answer.toString()));
    }

    /** The shared CastContext, with the options of the provider that the manifest names, as the framework reads them. */
    private static CastContext castContext(Context context) {
        if (castContext == null) {
            try {
                Context app = context.getApplicationContext();
                // The options provider class is read from the application's manifest meta-data
                // under the framework's key, built with its no-argument constructor and asked for
                // options.
                String provider = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                CastOptions options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance())
                        .getCastOptions(app);
                // Reached by reflection; the Framework shadow's __constructor__ takes the call and
                // keeps only the options, so the null arguments go unused.
                Constructor<CastContext> constructor = CastContext.class.getDeclaredConstructor(Context.class,
                        CastOptions.class, List.class, zzbf.class, zzn.class);
                constructor.setAccessible(true);
                castContext = constructor.newInstance(app, options, null, null, null);
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                // Any reflection or package lookup failure becomes an IllegalStateException for
                // the caller.
                throw new IllegalStateException(e);
            }
        }
        return castContext;
    }

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @RealObject
        private GoogleApiAvailability real;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reports SUCCESS once installed; before that the @Direct reflector runs the real
            // method, skipping this shadow so it does not call itself.
            return installed ? ConnectionResult.SUCCESS : reflector(RealAvailability.class, real).isGooglePlayServicesAvailable(context);
        }
    }

    @ForType(GoogleApiAvailability.class)
    interface RealAvailability {
        @Direct
        int isGooglePlayServicesAvailable(Context context);
    }

    @Implements(CastContext.class)
    public static class Framework {
        /**
         * Per-instance options captured by the constructor shadow; getCastOptions returns them and
         * getMergedSelector reads the receiver id from them.
         */
        private CastOptions options;

        @Implementation
        protected void __constructor__(Context context, CastOptions options, List<?> providers, zzbf router, zzn api) {
            this.options = options;
        }

        @Implementation
        protected static CastContext getSharedInstance(Context context) {
            // Before install the real static methods run; afterwards getSharedInstance and zzb
            // both return the one context castContext builds.
            return installed ? castContext(context) : reflector(RealFramework.class).getSharedInstance(context);
        }

        @Implementation
        protected static CastContext zzb(Context context) {
            return installed ? castContext(context) : reflector(RealFramework.class).zzb(context);
        }

        @Implementation
        protected SessionManager getSessionManager() {
            // A new SessionManager on each call is enough, as the Sessions shadow keeps all its
            // state in the static fields.
            return new SessionManager(null, RuntimeEnvironment.getApplication());
        }

        @Implementation
        protected CastOptions getCastOptions() {
            return options;
        }

        @Implementation
        protected MediaRouteSelector getMergedSelector() {
            return new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId())).build();
        }

        @Implementation
        protected int getCastState() {
            // CONNECTED only while a session exists and its isConnected shadow agrees, which ends
            // when endCurrentSession clears the field.
            return session != null && session.isConnected() ? CastState.CONNECTED : CastState.NOT_CONNECTED;
        }
    }

    @ForType(CastContext.class)
    interface RealFramework {
        @Static @Direct
        CastContext getSharedInstance(Context context);

        @Static @Direct
        CastContext zzb(Context context);
    }

    @Implements(SessionManager.class)
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class Sessions {
        @Implementation
        protected CastSession getCurrentCastSession() {
            return session;
        }

        @Implementation
        protected Session getCurrentSession() {
            return session;
        }

        @Implementation
        protected void addSessionManagerListener(SessionManagerListener listener, Class type) {
            // The type argument is ignored; a listener added twice is stored twice and notified
            // twice, and remove takes out one occurrence.
            listeners.add(listener);
        }

        @Implementation
        protected void removeSessionManagerListener(SessionManagerListener listener, Class type) {
            listeners.remove(listener);
        }

        @Implementation
        protected void endCurrentSession(boolean stopCasting) {
            // Captured first because the field is cleared between the callbacks: onSessionEnding
            // sees a connected session, onSessionEnded the same one reporting disconnected, with
            // error code 0.
            CastSession ending = session;
            if (ending != null) {
                for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                    listener.onSessionEnding(ending);
                }
                session = null;
                for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                    listener.onSessionEnded(ending, 0);
                }
            }
        }
    }

    @Implements(Session.class)
    public static class Connection {
        @RealObject
        private Session real;

        @Implementation
        protected boolean isConnected() {
            // A session counts as connected only while it is the one stored in the static field,
            // so an ended session or one replaced by a later connect reports disconnected.
            return real == session;
        }

        @Implementation
        protected boolean isDisconnected() {
            return real != session;
        }
    }

    @Implements(CastSession.class)
    public static class Receiver extends Connection {
        /**
         * Volume is kept per session object and starts at 1.0; isMute is always false and Cast
         * listeners are neither stored nor called.
         */
        private double volume = 1.0;

        @Implementation
        protected RemoteMediaClient getRemoteMediaClient() {
            return client;
        }

        @Implementation
        protected double getVolume() {
            return volume;
        }

        @Implementation
        protected void setVolume(double volume) {
            this.volume = volume;
        }

        @Implementation
        protected boolean isMute() {
            return false;
        }

        @Implementation
        protected void addCastListener(Cast.Listener listener) {
        }

        @Implementation
        protected void removeCastListener(Cast.Listener listener) {
        }
    }
}
