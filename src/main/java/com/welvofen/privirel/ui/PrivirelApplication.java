/*
 * Application subclass that holds process-wide state. In onCreate it builds the shared OkHttp
 * client, the Picasso singleton, the default EventBus and the analytics setup, then creates a
 * Comms object from stored credentials and settings. Every API getter reaches the server through
 * that Comms object. Most managers and providers are created lazily on first access, and
 * clearDatas clears or drops them; memory callbacks, language changes and logout all call it. A
 * registered activity lifecycle listener counts started activities to emit foreground and
 * background events and to reload user data on return, while network errors from NetworkObserver
 * reach PrivirelErrorListener, which may end in handleLogOut rebuilding Comms without credentials
 * and wiping user state.
 */
package com.welvofen.privirel.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.UserSettings;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.FirebaseAnalyticsHelper;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DuplicateManager;
import com.welvofen.privirel.ng.model.EPGDataManager;
import com.welvofen.privirel.ng.model.EventSearchProvider;
import com.welvofen.privirel.ng.model.ExpiringRecordingsManager;
import com.welvofen.privirel.ng.model.FeedbackManager;
import com.welvofen.privirel.ng.model.FlatRecordingsManager;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.LinkSearchProvider;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.NewestRecordingsManager;
import com.welvofen.privirel.ng.model.PartnerActivationUtil;
import com.welvofen.privirel.ng.model.ProgramLibraryAccessManager;
import com.welvofen.privirel.ng.model.ProgramSearchProvider;
import com.welvofen.privirel.ng.model.QuotaProvider;
import com.welvofen.privirel.ng.model.RecordingSearchProvider;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.model.RecordingsOfTypeManager;
import com.welvofen.privirel.ng.model.RecycleBinManager;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.SearchHistoryManager;
import com.welvofen.privirel.ng.model.SearchRecordingsManager;
import com.welvofen.privirel.ng.model.SettingsManager;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.model.PrivirelApplicationUtil;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.VodSearchProvider;
import com.welvofen.privirel.ng.model.WildcardManager;
import com.welvofen.privirel.ng.model.WlanStatusManager;
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightManager;
import com.welvofen.privirel.ng.ui.partner.PartnerData;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ng.ui.vod.katsomo.KatsomoDataProvider;
import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.drm.IntegrityChecker;
import com.welvofen.privirel.player.model.VideoModel;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.HttpException;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.model.RxErrorHandler;
import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.Credentials;
import privirel.ng.data.Quota;
import privirel.ng.data.ShowType;
import privirel.ng.data.kirja.AudioBookAPI;
import privirel.ng.data.rapi.Recording;
import privirel.ng.katsomo.KatsomoAPI;
import privirel.ng.mediamorph.CartManager;
import privirel.ng.mediamorph.CouponProvider;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.ViewAPI;
import privirel.ng.mediamorph.WatchableAPI;
import privirel.ng.restapi.EpgApiImpl;
import privirel.ng.restapi.ReauthRequiredException;
import privirel.ng.restapi.RestAPI;
import privirel.ng.restapi.Tls12SocketFactory;
import privirel.ng.restapi.UserAgentInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;

/**
 * Base class for maintaining global application state and creating global objects (at app startup)
 */
public class PrivirelApplication extends Application { ;
	private static final String TAG = PrivirelApplication.class.getSimpleName();
	/**
	 * Set as the first step of onCreate. Static helpers such as setDefaultLocale and the lifecycle
	 * and error listeners reach the application through it, so it is null before onCreate runs.
	 */
	private static PrivirelApplication instance;
	/**
	 * Time the app last went to background, updated when the started-activity count drops to zero.
	 * It starts at class-load time, so on a cold start loadDataForUser usually sees less than ten
	 * minutes elapsed and skips the access refresh.
	 */
	private static long lastBgTimestamp = System.currentTimeMillis();
	/**
	 * Tracked by setCurrentActivity and undefineCurrentActivity and read by the error listener and
	 * quota warnings. It may be null between activities.
	 */
	private Activity currentActivity = null;
	/**
	 * Built by setupEnvironment. Every API getter and getAuthenticator delegates to it, so they
	 * must not be called before the first setupEnvironment in onCreate.
	 */
	private Comms comms;
	private boolean updatedCheckedOnThisRun = false;
	private boolean isUpdated = false;
	private boolean debuggable = false;
	private RecordingsManager recordingsManager;
	/**
	 * Holds scheduled recordings. It is the same type as allRecsManager but is built with a
	 * different recording state.
	 */
	private FlatRecordingsManager timersManager;
	private NewestRecordingsManager newestRecordingsManager;
	private ChannelManager channelManager;
	private BulletinManager bulletinManager;
	private ExpiringRecordingsManager expiringRecordingsManager;
	private FlatRecordingsManager allRecsManager;
	private RecordingsOfTypeManager movieTypeRecordingsManager;
	private RecordingsOfTypeManager seriesTypeRecordingsManager;
	private RecordingSearchProvider recordingSearchProvider;
	private EventSearchProvider eventSearchProvider;
	private VodSearchProvider vodSearchProvider;
	private QuotaProvider quotaProvider;
	private CouponProvider couponProvider;
	private CartManager cartManager;
	private LinkSearchProvider linkSearchProvider;
	private ProgramSearchProvider programSearchProvider;
	private SearchHistoryManager searchHistoryManager;
	private WildcardManager wildcardManager;
	private ViewDefinitionManager viewDefinitionManager;
	private DuplicateManager duplicateManager;
	/**
	 * Memory cache handed to Picasso in onCreate, kept here so clearDatas can empty it.
	 */
	private LruCache picassoMemoryCache;
	private EPGDataManager epgDataManager;
	private NetworkActivityMonitor networkActivityMonitor;
	private SettingsManager settingsManager;
	private WlanStatusManager wlanStatusManager;
	private PartnerData pendingPartnerData;
	private KatsomoDataProvider katsomoDataProvider;
	private KatsomoDataProvider cmoreDataProvider;
	private SearchRecordingsManager recordingsSearchManager;
	private RecycleBinManager recycleBinManager;
	/**
	 * Computed by checkVersion from remote config at startup and again whenever remote config
	 * changes.
	 */
	private UpdateState updateState;
	/**
	 * Kept so that a repeated initAnalytics call disposes the previous token request before it
	 * starts another.
	 */
	private Disposable firebaseTokenDisposable;
	
	/**
	 * Enum for recording the category of video content that the user is currently using.
	 * Though all categories are not used, make sure to put all the types here.
	 */
	public enum ContentCategory {
		Home,
		Epg,
		Recordings,
		Rental,
		Ruutu,
		Evv,
		ProgramLibraries,
		Live,
		Play,
		Sport,
		Hbo,
		TestPage,
	}

	/**
	 * BehaviorSubject created in onCreate, so a late subscriber to foregroundObserver gets the
	 * last visibility value at once. Before onCreate it is null.
	 */
	private Subject foregroundSubject;

	private ContentCategory selectedContentCategory = ContentCategory.Home;

	private IntegrityChecker integrityChecker;

	/**
	 * Content that is currently being played.
	 */
	private CurrentPlayContent playContent = null;
	private VideoModel videoModelForBackgroundPlay = null;
	private EpgHighlightManager epgHighlightManager;
	
	public static PrivirelApplication getInstance() {
	    return instance;
	}
	
	/**
	 * Reads the stored night mode, defaulting to follow-system, and maps it to the Theme with the
	 * same mode. A stored value that matches no Theme falls back to SYSTEM.
	 */
	public Theme getCurrentTheme() {
		int theme = SettingsUtil.getTheme(this, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

		return Arrays.stream(Theme.values()).filter(t -> t.mode == theme).findFirst().orElse(Theme.SYSTEM);
	}
	
	/**
	 * Gathers account facts from CredentialManager and passes them to AnalyticsHelpers, then marks
	 * users without credentials in Firebase and logs the Firebase instance token against the
	 * entertainment credential id. Called from changeLanguage and after each account info refresh
	 * in updateAccountInfo.
	 */
	public void initAnalytics() {
		CredentialManager credentialManager = CredentialManager.getInstance(getApplicationContext());
		AccountInformation accountInfo = credentialManager.getAccountV2Information();
		boolean isNetPvr = credentialManager.useNetPvr();
		// A set-top box counts as present only when account info exists and lists at least one
		// device; null info or an empty device array both give false.
		boolean hasStb = (accountInfo != null && accountInfo.getDevices() != null && accountInfo.getDevices().length > 0);
		boolean hasCredentials = credentialManager.isStronglyAuthenticated();
		Long entCredentialId = credentialManager.getEntertainmentCredentialsId();
		// Masks uiMode to its night bits and compares them with UI_MODE_NIGHT_YES. Any other night
		// value, including undefined, reports light.
		boolean darkThemeInUse = (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		AnalyticsHelpers.initAnalytics(hasStb, isNetPvr, hasCredentials, entCredentialId, Utility.isDeviceTV(), SettingsUtil.getLocaleName(this), darkThemeInUse ? "dark" : "light");
		FirebaseAnalytics firebaseAnalytics = PrivirelApplication.getInstance().getFirebaseAnalytics();

        Credentials credentials = credentialManager.getCredentials();
		if (credentials != null) {
			credentials.getType();
		} else {
			// Set only when no credentials are stored.
			firebaseAnalytics.setUserProperty("not_logged_in", Boolean.toString(true));
		}

		// The token is requested only when an entertainment credential id exists, because it is
		// logged against that id.
		if (entCredentialId != null) {
			if (firebaseTokenDisposable != null){
				firebaseTokenDisposable.dispose();
			}
			// Success logs the token and reports it together with the id. Failure is only logged,
			// so a token error never stops analytics setup.
			firebaseTokenDisposable = PrivirelApplicationUtil.getFirebaseInstanceIdToken().subscribe(s -> {
				Utility.Log.d(TAG, "Firebase token: " + s);
				FirebaseAnalyticsHelper.logFirebaseInstanceIdToken(s, entCredentialId);
			}, e -> {
				Utility.Log.e(TAG, "Could not get firebase token", e);
			});;
		}
	}

	/**
	 * Each constant pairs an AppCompatDelegate night mode with a short label. getCurrentTheme
	 * matches on the mode, and setTheme stores the mode and applies it.
	 */
	public enum Theme {
		SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "system"),
		FORCE_DARK(AppCompatDelegate.MODE_NIGHT_YES, "dark"),
		FORCE_LIGHT(AppCompatDelegate.MODE_NIGHT_NO, "light");

		Theme(int mode, String name) {
			this.mode = mode;
			this.name = name;
		}

		final int mode;
		public final String name;
	}

	/**
	 * Get the current locale
	 *
	 * @return the current locale of the application
	 */
	public static Locale getLocale() {
		return AppUtility.getCurrentLocale();
	}

	/**
	 * Asks the ExoPlayer codec utility for a secure H.265 decoder, with secure set to true and
	 * tunneling set to false. The result is true only if such a decoder is found, and a query
	 * exception yields false.
	 */
	public static Boolean deviceSupportsSecureHevc() {
		boolean supported = false;
		try {
			supported = MediaCodecUtil.getDecoderInfo(MimeTypes.VIDEO_H265, true, false) != null;
			Utility.Log.d("TAG", "deviceSupportsSecureHevc %s", Boolean.valueOf(supported).toString());
		} catch (MediaCodecUtil.DecoderQueryException e) {
			Utility.Log.d("TAG", "deviceSupportsSecureHevc failed %s", e.getMessage());
		}
		return supported;
	}
	
	/**
	 * Sets the application locale as the default locale, reports the language
	 * to analytics and reloads the remote config.
	 */
	private static void setDefaultLocale() {
		// Relies on instance already being set, because it fetches Firebase through getInstance.
		// It runs on every configuration change and every language change, and it forces a remote
		// config reload each time.
		Locale.setDefault(getLocale());
		FirebaseAnalytics firebaseAnalytics = PrivirelApplication.getInstance().getFirebaseAnalytics();
		firebaseAnalytics.setUserProperty("language", getLocale().getLanguage());
		RemoteConfig.getInstance().loadRemoteConfig(true);
	}

	/**
	 * Change the language in runtime. This clears all stored data and sets up
	 * the network environment again with the new language.
	 *
	 * @param language The new language code.
	 */
	public void changeLanguage(String language) {
		// Order matters here. The new locale name is stored first and cached data gets a full
		// clear; only then are the default locale, remote config, the Comms environment and
		// analytics rebuilt, so no manager keeps data fetched before the change.
		SettingsUtil.setLocaleName(this, language);
		clearDatas(true);
		setDefaultLocale();
		setupEnvironment(createCommsBuilder());

		initAnalytics();
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	private String screenName;

	private Tracker tracker;

	public GoogleAnalytics getAnalytics() {
		return GoogleAnalytics.getInstance(this);
	}

	/**
	 * Synchronized so that concurrent first calls create only one tracker from the global tracker
	 * XML configuration.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = getAnalytics().newTracker(R.xml.global_tracker);
		}
		return tracker;
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setDefaultLocale();
	}
	
	public PartnerData getPendingPartnerData() {
		return pendingPartnerData;
	}

	public void setPendingPartnerData(PartnerData pendingPartnerData) {
		this.pendingPartnerData = pendingPartnerData;
	}

	@Override
	public void onCreate() {
		// instance is assigned before super.onCreate and before anything else, because later steps
		// and the registered listeners call getInstance.
		instance = this;
		Utility.Log.i(TAG, "onCreate");

		super.onCreate();

		// A process whose name ends with this suffix skips all setup and keeps only the instance.
		// If the process name cannot be found, the empty string fails the test and full setup
		// runs.
		if (getProcessNameCustom().endsWith(":phoenix")) {
			return;
		}

		// Apply the stored night mode setting
		AppCompatDelegate.setDefaultNightMode(getCurrentTheme().mode);
		getFeedbackManager().init();
		
		// Records the clear baseline in elapsed realtime, the same clock that clearDatas uses.
		lastClearTime = SystemClock.elapsedRealtime();

		// Sized from the app's heap class; see calculatePicassoCacheSize.
		picassoMemoryCache = new LruCache(calculatePicassoCacheSize());

		networkActivityMonitor = new NetworkActivityMonitor();
		
        // Must exist before the lifecycle listener is registered below, because that listener
        // pushes visibility events into it.
        foregroundSubject = BehaviorSubject.create();

        NetworkObserver networkObserver = NetworkObserver.getInstance();
        // Every network error from the observer goes to PrivirelErrorListener, which may log the
        // user out.
        networkObserver.networkError().subscribe(new PrivirelErrorListener());

		// Installs a global handler for RxJava errors that have nowhere else to go, such as errors
		// raised after a subscription was disposed.
		RxJavaPlugins.setErrorHandler(new RxErrorHandler());

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

		// Applied to connect, write and read separately, so a single slow request can take longer
		// than 20 seconds in total.
		int timeoutSeconds = 20;

		// Interceptors run in the order they are added: activity monitoring, then user agent, then
		// logging. The disk cache is Picasso's default cache, and the API client built from this
		// builder shares it.
		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
				.addInterceptor(networkActivityMonitor)
				.addInterceptor(new UserAgentInterceptor(Utility.getUserAgentString(this)))
				.addInterceptor(loggingInterceptor)
				.cache(PicassoUtils.createDefaultCache(this))
				.connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
				.writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
				.readTimeout(timeoutSeconds, TimeUnit.SECONDS)
		;
		// The helper may return a different builder, so the returned one is the one used from here
		// on.
		httpClientBuilder = Tls12SocketFactory.enableTls12OnPreLollipop(httpClientBuilder);
		OkHttpClient httpClient = httpClientBuilder.build();
		OkHttp3Downloader okHttp3Downloader = new OkHttp3Downloader(httpClient);
		// Picasso rejects a second singleton, so this must stay the first Picasso setup in the
		// process.
		Picasso.setSingletonInstance(new Picasso.Builder(this)
				.memoryCache(picassoMemoryCache)
				.downloader(okHttp3Downloader)
				.build());

		// newBuilder shares the interceptors, cache, timeouts and connection pool with the Picasso
		// client. This copy is the one Comms builders receive, clearDatas evicts and
		// setupEnvironment cancels.
		client = httpClient.newBuilder().build();

		// Runs here so that the default Java locale, the Firebase language property and remote
		// config follow the app locale before the environment is built.
		setDefaultLocale();

		debuggable = false;

		// installDefaultEventBus throws if a default bus already exists, so it must run before any
		// EventBus.getDefault call, including the register call below.
		EventBus.builder()
				.logNoSubscriberMessages(debuggable)
				.logSubscriberExceptions(debuggable)
				.installDefaultEventBus();

        // Collection in both Firebase and the in-app Analytics follows the stored consent; opting
        // out is the inverse of being allowed.
        boolean analyticsCollectionEnabled = SettingsUtil.isAnalyticsAllowed(this);
        FirebaseAnalytics firebaseAnalytics = getFirebaseAnalytics();
        firebaseAnalytics.setAnalyticsCollectionEnabled(analyticsCollectionEnabled);
        Analytics.optOut(!analyticsCollectionEnabled);

		// Log output is forced off whenever debuggable is false.
		Utility.Log.FORCE_DISABLED = !debuggable;

		Utility.Log.d(TAG, "onCreate: %s", this);
		
		// The listener counts started activities across the whole app to work out whether the app
		// is in the foreground.
		registerActivityLifecycleCallbacks(new PrivirelForegroundListener(this, foregroundSubject));

		// Seeded with the Wi-Fi state at startup.
		wlanStatusManager = new WlanStatusManager(AppUtility.connectedToWifi(this));

		// Needs the client built above, because createCommsBuilder passes it to Comms.Builder.
		setupEnvironment(createCommsBuilder());
		
		AppUtility.setupNotificationChannels();
		
		// getQuotaProvider returns null until this line runs. The lifecycle listener registered
		// earlier only uses it once activities are created.
		quotaProvider = new QuotaProvider();
		
		getReminderManager().initializeReminders();

		// Registration lets onRemoteConfigChanged receive remote config events. The checkVersion
		// call that follows sets updateState even before any event arrives.
		EventBus.getDefault().register(this);
		
		checkVersion();

		// ProcessLifecycleOwner reports start and stop for the process as a whole, so onStart
		// fires on each return to foreground rather than once per activity.
		Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();

		CredentialManager credentialManager = CredentialManager.getInstance(getApplicationContext());
        Long entCredentialId = credentialManager.getEntertainmentCredentialsId();

		PrivirelAnalytics.INSTANCE.init(this);
		// The credential id is sent as a string, or as null for users without one.
		PrivirelAnalytics.INSTANCE.setUserSettings(new UserSettings("android", entCredentialId != null ? entCredentialId.toString() : null, null));

		lifecycle.addObserver(new DefaultLifecycleObserver() {
	   		@Override
	   		public void onStart(LifecycleOwner owner) {
	   			Utility.Log.d(TAG, "onStart");
	   			PrivirelAnalytics.INSTANCE.logPlatformApplicationStartup(null, Locale.getDefault().getLanguage());
			}

			@Override
			public void onStop(LifecycleOwner owner) {
				Utility.Log.d(TAG, "onStop");
			}
		});
	}
	
	/**
	 * Decides what a network error means. A RuntimeException wrapper is unwrapped once, unless it
	 * is itself a reauth request, and a reauth request always logs the user out and opens login.
	 * An IOException shows the network error screen unless it is a cancellation or a closed
	 * socket, or the offline view is already showing. An HttpException logs out only when login is
	 * required, credentials exist and the authenticator has already tried credential
	 * authentication. Any other error is ignored.
	 */
	private static class PrivirelErrorListener implements Consumer<Throwable> {
		@Override
		public void accept(Throwable throwable) {
			boolean clearState = false;
			Runnable restart = null;

			// Only one level of cause is unwrapped; a cause nested two levels deep is not reached.
			if (throwable instanceof RuntimeException && !(throwable instanceof ReauthRequiredException) && throwable.getCause() != null) {
				throwable = throwable.getCause();
			}

			PrivirelApplication application = PrivirelApplication.getInstance();
			if (throwable instanceof ReauthRequiredException) {
				clearState = true;
				restart = ActivityUtil::startLoginActivity;
			} else if (throwable instanceof java.io.IOException) {
				String message = throwable.getMessage();
				// OkHttp reports calls cancelled on purpose, such as by cancelAll in
				// setupEnvironment, with these messages, so they are not shown as errors.
				if (!"Canceled".equals(message) && !"Socket closed".equals(message)) {
					Activity currentActivity = PrivirelApplication.getInstance().getCurrentActivity();
					if (!ActivityUtil.isOfflineFragmentVisible(currentActivity)) {
						ActivityUtil.showNetworkError();
					}
				}
				// IO errors never lead to logout.
				return;
			} else if (throwable instanceof HttpException) {
				PrivirelAuthenticator authenticator = application.getAuthenticator();
				if (authenticator != null && RetrofitUtil.errorRequiresLogin(throwable) && CredentialManager.getInstance(application).getCredentials() != null) {
					// Without a prior credential authentication attempt, no logout happens.
					if (authenticator.isCredentialAuthenticationAttempted()) {
						clearState = true;
						restart = ActivityUtil::startLoginActivity;
					}
				}
			} else {
				return;
			}

			// The restart callback, startLoginActivity, is passed as the completion step and runs
			// after state is wiped.
			if (clearState) {
				application.handleLogOut(LogoutReason.AuthenticationError, restart);
			}
		}
	}

	/**
	 * Returns bytes: one sixth of the per-app memory class, using the large class when the
	 * manifest requests a large heap. For example, a memory class of 192 MB gives 1024*1024*192/6
	 * = 33554432 bytes, which is 32 MB. The product uses int arithmetic, which stays in range for
	 * memory classes below 2048 MB.
	 */
	private int calculatePicassoCacheSize() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        boolean largeHeap = (getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = activityManager.getMemoryClass();

        if (largeHeap) {
            memoryClass = activityManager.getLargeMemoryClass();
        }

        return 1024 * 1024 * memoryClass / 6;
	}

	/**
	 * Created on first use and never dropped by clearDatas; clearApplicationState calls its
	 * clearData instead.
	 */
	public ProgramLibraryAccessManager getProgramLibraryAccessManager() {
		if (programLibraryAccessManager == null) {
			programLibraryAccessManager = new ProgramLibraryAccessManager();
		}
		return programLibraryAccessManager;
	}

	private ProgramLibraryAccessManager programLibraryAccessManager;

	/**
	 * Emits FOREGROUND and BACKGROUND as ApplicationVisibility values from the lifecycle listener,
	 * and replays the latest one to each new subscriber.
	 */
	public Observable foregroundObserver() {
		return foregroundSubject;
	}

	/**
	 * Load data for the logged in user when the app comes to foreground
	 * @param appStart is the application started?
	 * @param activity current activity
	 */
	public static void loadDataForUser(boolean appStart, Activity activity) {
		// Does nothing when no credentials are stored.
		CredentialManager credentialManager = CredentialManager.getInstance(getInstance());
		Credentials credentials = credentialManager.getCredentials();
		if (credentials != null) {
			PrivirelApplication application = getInstance();
			// On a return from background, channels and live EPG channels are refreshed. On the
			// first start, only non-basic users get the recordings folder hierarchy loaded, and
			// channels are not updated here.
			if (!appStart) {
				application.getChannelManager().updateChannels();
				LiveEPGDataManager.getInstance().refreshChannels();
			} else if (!credentialManager.isBasicUser()) {
				application.getRecordingsManager().updateFolderHierarchy(null);
			}
			// Per-session bookkeeping that runs on both paths: the download manager user, the
			// session count, the feedback session flag, the launch count and the quota warning.
			getInstance().getPrivirelDownloadManager().setCurrentUser(credentials.getUsername());
			credentialManager.increaseUserSessionCount();
			application.getFeedbackManager().setSessionSuccessful(false);
			AnalyticsHelpers.updateLaunchCount(activity);
			ActivityUtil.displayQuotaWarning(activity, null);

			// refresh access info when at least ten minutes have passed since the app went to background
			if (System.currentTimeMillis() >= lastBgTimestamp + 600000L) {
				// For example, an app backgrounded at time t and resumed at t plus 540000 ms skips
				// the refresh; one resumed at t plus 600000 ms or later triggers it.
				application.getProgramLibraryAccessManager().updateAccessInfoFromServer(null);
			}
		}
	}
	
    /**
     * Tracks app visibility by counting started activities. The first start emits FOREGROUND; the
     * last stop emits BACKGROUND and stamps lastBgTimestamp. The foreground flag gates the work
     * done on resume, and the class also acts as a one-shot quota listener that shows a warning
     * when quota data arrives.
     */
    private static class PrivirelForegroundListener implements Application.ActivityLifecycleCallbacks, QuotaProvider.QuotaListener {
		private static final String TAG = PrivirelForegroundListener.class.getSimpleName();
		/**
		 * True until the first non-partner foreground resume, so loadDataForUser takes its
		 * app-start path only once.
		 */
		private boolean appStart = true;
		private boolean foreground;
		private int runningActivities;
		private Context context;
		private Subject foregroundSubject;

		PrivirelForegroundListener(Context context, Subject foregroundSubject) {
			this.context = context;
			this.foregroundSubject = foregroundSubject;
		}

    	@Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    		// Registers for quota only on a fresh create, or when saved state says the activity
    		// was not being recreated for a configuration change. Because && binds tighter than
    		// ||, saved state that lacks the key does not register.
    		if (savedInstanceState == null || savedInstanceState.containsKey("is_changing_configurations") && !savedInstanceState.getBoolean("is_changing_configurations")) {
    			getInstance().getQuotaProvider().addListener(this);
    		}

    	}

        @Override
        public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) {
            Utility.Log.v(TAG, "onActivityPaused " + activity);
        }


        @Override
        public void onActivityResumed(Activity activity) {
            Utility.Log.v(TAG, "onActivityResumed " + activity);
            // Runs only while foreground is false, which holds from process start until a
            // qualifying resume and again after every move to background.
            if (!foreground) {
                Utility.Log.v(TAG, "onActivityResumed: application brought to foreground");
                PrivirelApplication application = getInstance();

                ActivityUtil.doVersionCheck(activity);

				RemoteConfig.getInstance().loadRemoteConfig();

                // Account info is not refreshed while the login screen is showing.
                if (!ActivityUtil.isLoginActivity(activity)) application.updateAccountInfo();

                int nightMode = activity.getResources().getConfiguration().uiMode;

                // update data from server if partner/operator login is not used
                if (!ActivityUtil.isPartnerLogin(activity)) {
                	// appStart is cleared only on this branch, so a partner-login resume leaves
                	// the next non-partner resume on the app-start path.
                	loadDataForUser(appStart, activity);
                    getInstance().getPrivirelDownloadManager().updateData();
                    appStart = false;
                } else {
                	Utility.Log.d(TAG, "partner login, skipping channel updates etc.");
                }
            }
            // foreground becomes true only when the started count is exactly one at this resume.
            if (runningActivities == 1) {
            	foreground = true;
			}
        }

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			// Written so that onActivityCreated can tell recreation after a configuration change
			// from a real new start.
			outState.putBoolean("is_changing_configurations", activity.isChangingConfigurations());
    	}

        @Override
        public void onActivityStarted(Activity activity) {
            // Counts activities between onStart and onStop, so a value of one means the first
            // visible activity has just started.
            runningActivities++;
            Utility.Log.v(TAG, "onActivityStarted: activities " + runningActivities + ", activity " + activity + " --- " + activity.getTaskId());
            if (runningActivities == 1) {
                foregroundSubject.onNext(ApplicationVisibility.FOREGROUND);
            }

        }

        @Override
        public void onActivityStopped(Activity activity) {
            runningActivities--;
            Utility.Log.v(TAG, "onActivityStopped: activities " + runningActivities + ", activity " + activity + " --- " + activity.getTaskId());
			if (runningActivities == 0) {
				Utility.Log.v(TAG, "onActivityStopped: application in background");
				foreground = false;
                // Stamped only on the transition to zero. loadDataForUser reads it for its
                // ten-minute rule.
                lastBgTimestamp = System.currentTimeMillis();
				foregroundSubject.onNext(ApplicationVisibility.BACKGROUND);
			}
        }

		@Override
		public void quotaUpdated(Quota quota) {
			// The listener removes itself after the first update, so each registration shows at
			// most one warning, and only while the app is in the foreground.
			PrivirelApplication app = PrivirelApplication.getInstance();
			Activity activity = app.currentActivity;
			if (foreground) {
				ActivityUtil.displayQuotaWarning(activity, null);
			}
			app.getQuotaProvider().removeListener(this);
		}
    };

    public PrivirelDownloadManager getPrivirelDownloadManager() {
		if (privirelDownloadManager == null)
			privirelDownloadManager = PrivirelDownloadManager.build(getApplicationContext());

		return privirelDownloadManager;
    }

    private PrivirelDownloadManager privirelDownloadManager;

	/**
	 * Replaces Comms with one built from the given builder. Calls in flight on the shared client
	 * are cancelled first, but only when a previous Comms exists, so the first call from onCreate
	 * cancels nothing. Managers tied to the old endpoints are nulled so that their getters rebuild
	 * them against the new Comms. The EPG manager is stopped before it is dropped, and the live
	 * EPG singleton is re-initialized with the new EPG API.
	 */
	public void setupEnvironment(Comms.Builder commsBuilder) {
		if (comms != null) {
			// stop all ongoing calls on the previous server, so they don't show up in the current server...
			client.dispatcher().cancelAll();
		}

		comms = commsBuilder.build();

		recordingsManager = null;
		katsomoDataProvider = null;
		cmoreDataProvider = null;
		if (epgDataManager != null) {
			// stop ongoing operations, if any
			epgDataManager.stop();
		}

		epgDataManager = null;

		LiveEPGDataManager.init(comms.epgApiImpl());
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Clears only if the given activity is still the current one, so a newer activity that already
	 * called setCurrentActivity is not lost when an older one finishes.
	 */
	public void undefineCurrentActivity(Activity activity) {
		if (currentActivity != null && currentActivity.equals(activity)) currentActivity = null;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Get REST API connection
	 *
	 * @return REST API object
	 */
	public RestAPI getRestAPI() {
        return comms.getRestApi();
    }

	/**
	 * Get EPG API connection
	 *
	 * @return EPG API object
	 */
	public EpgApiImpl getEpgImpl() {
		return comms.epgApiImpl();
	}

	public WatchableAPI getWatchableApi() {
        return comms.getWatchableApi();
    }

    public AudioBookAPI getAudioBookApi() {
        return comms.getAudioBookApi();
    }

    public UserAccountAPI getUserAccountApi() {
        return comms.getUserAccountApi();
    }

    public UserPrefsAPI getUserPrefsApi() {
        return comms.getUserPrefsApi();
    }

    public ViewAPI getViewApi() {
        return comms.getViewApi();
    }

    public KatsomoAPI getKatsomoAPI() {
        return comms.getKatsomoApi();
    }

    public KatsomoAPI getCmoreAPI() {
        return comms.getCmoreApi();
    }

    /**
     * Each provider is built for its own service constant and nulled by setupEnvironment, so a new
     * environment gets new providers.
     */
    public KatsomoDataProvider getKatsomoDataProvider() {
        if (katsomoDataProvider == null) katsomoDataProvider = new KatsomoDataProvider(KatsomoAPI.Service.Katsomo);
        return katsomoDataProvider;
    }

    public KatsomoDataProvider getCmoreDataProvider() {
        if (cmoreDataProvider == null) cmoreDataProvider = new KatsomoDataProvider(KatsomoAPI.Service.Cmore);
        return cmoreDataProvider;
    }

    public ChannelManager getChannelManager() {
		if (channelManager == null) channelManager = new ChannelManager();
		return channelManager;
	}

	/**
	 * Null until onCreate has created it.
	 */
	public QuotaProvider getQuotaProvider() {
		return quotaProvider;
	}

	public BulletinManager getBulletinManager() {
		if (bulletinManager == null) bulletinManager = new BulletinManager();
		return bulletinManager;
	}

	/**
	 * @return manager for scheduled recordings
	 */
	public FlatRecordingsManager getTimersManager() {
		if (timersManager == null) timersManager = new FlatRecordingsManager(Recording.RecordingState.scheduled);
		return timersManager;
	}

	public RecordingsManager getRecordingsManager() {
		if (recordingsManager == null) recordingsManager = new RecordingsManager(this);
		return recordingsManager;
	}

	public NewestRecordingsManager getNewestRecordingsManager() {
		if (newestRecordingsManager == null) newestRecordingsManager = new NewestRecordingsManager();
		return newestRecordingsManager;
	}

	public FeedbackManager getFeedbackManager() {
		if (feedbackManager == null) feedbackManager = new FeedbackManager(this);
		return feedbackManager;
	}

	public EPGDataManager getEPGDataManager() {
		if (epgDataManager == null) epgDataManager = new EPGDataManager();
		return epgDataManager;
	}

	/**
	 * Elapsed-realtime time of the last clear, set at startup and on every clearDatas call.
	 */
	private long lastClearTime = 0L;

	/**
	 * Any trim level leads to a partial clear; the level is only logged.
	 */
	@Override
	public void onTrimMemory(int level) {
		Utility.Log.i(TAG, "onTrimMemory: level=%d", Integer.valueOf(level));
		super.onTrimMemory(level);
		clearDatas(false);
	}
	
	@Override
	public void onLowMemory() {
		Utility.Log.i(TAG, "onLowMemory");
		super.onLowMemory();
		clearDatas(false);
	}

	/**
     * Clears the data cached separately in the application, such as recordings,
     * channel/EPG information, search results and OkHttp cache.
     * @param fullClear whether to do an extensive clear or only the most essential data (called when low on memory)
     */
	public void clearDatas(boolean fullClear) {
		// Both modes clear the recording lists, wildcard, view definition and duplicate data, the
		// EPG cache, program search, the image memory cache and the recycle bin. Only a full clear
		// also drops channels, the recording tree, live EPG data and the HTTP disk cache.
		lastClearTime = SystemClock.elapsedRealtime();
		// The timers manager is dropped as well as cleared, so the next getTimersManager builds a
		// fresh one. The newest, expiring and all-recordings managers are only cleared and then
		// reused.
		if (timersManager != null) {
			timersManager.clear();
			timersManager = null;
		}
		if (newestRecordingsManager != null) {
			newestRecordingsManager.clear();
		}
		if (expiringRecordingsManager != null) expiringRecordingsManager.clear();
		if (allRecsManager != null) allRecsManager.clear();
		if (wildcardManager != null) wildcardManager.clear();
		if (viewDefinitionManager != null) viewDefinitionManager.clear();

        if (duplicateManager != null) duplicateManager.clear();

		if (fullClear) {
			if (channelManager != null) channelManager.clear();
			if (recordingsManager != null) recordingsManager.clear();

			LiveEPGDataManager.getInstance().clear();

			try {
				// The disk cache is Picasso's default cache, shared by the image and API clients,
				// so evicting it also empties stored images.
				client.cache().evictAll();
			} catch (IOException ex) {
				/* nothing to do if the cache cannot be cleared */
			}
		}

		if (epgDataManager != null) {
			epgDataManager.clearCache();
			// Nulled in both modes, so the next getEPGDataManager creates a new one.
			epgDataManager = null;
		}
		if (programSearchProvider != null) {
			programSearchProvider.clearDatas();
			programSearchProvider = null;
		}
		if (picassoMemoryCache != null) picassoMemoryCache.clear();
		if (recycleBinManager != null) {
			recycleBinManager.clear();
		}
	}

	/**
	 * Clears user specific application state on logout, such as user credentials,
	 * settings and cached data.
	 */
	public void clearApplicationState() {
		Utility.Log.v(TAG, "clearApplicationState: called");
		// Getters used further down, such as getBulletinManager and getCartManager, create a
		// manager if none exists just so it can be reset.
		CredentialManager.getInstance(getApplicationContext()).clearAccountData();
		getSettingsManager().clearSettings();
		PartnerActivationUtil.clearDismissData(getApplicationContext());
		clearDatas(true); // This needs to be called because if another user logs in, it should know nothing about the previous user

		getProgramLibraryAccessManager().clearData();

		try {
			client.cache().evictAll();
		} catch (IOException ioe) {
			/* nothing to do if the cache cannot be cleared */
		}
		clearCookies();

		// Guarded because quotaProvider is created late in onCreate.
		if (quotaProvider != null) {
			quotaProvider.clearWarnings(this);
		}

		if (searchHistoryManager != null) {
			searchHistoryManager.clearHistory();
			// Search history is cleared and then dropped, so the next getter call starts with a
			// new, empty manager.
			searchHistoryManager = null;
		}

		TimerManager.reset();
		getReminderManager().removeReminders();
		LatelyWatchedManager.getInstance().uninit();
		TutorialManager.reset();
		getBulletinManager().clear();
		getCartManager().reset();
		getCouponProvider().reset();
		getEpgHighlightManager().clearHighlightSettings();
		
		PrivirelApplicationUtil.clearRecordingWizardData(this);
	}
		
	private void clearCookies() {
		// Acts only when the default CookieHandler is a java.net.CookieManager; any other handler,
		// or none at all, leaves cookies untouched.
		CookieHandler cookieHandler = CookieHandler.getDefault();
		if (cookieHandler instanceof CookieManager) {
			CookieManager cookieManager = (CookieManager) cookieHandler;
			if (cookieManager.getCookieStore() != null) {
				boolean removedAll = cookieManager.getCookieStore().removeAll();
				Utility.Log.v(TAG, "clearCookies: removedAll=%b", removedAll);
			}
		}
	}

	public VodSearchProvider getVodSearchProvider() {
		if (vodSearchProvider == null) {
			vodSearchProvider = new VodSearchProvider();
		}
		return vodSearchProvider;
	}

	public RecordingSearchProvider getRecordingSearchProvider() {
		if (recordingSearchProvider == null) {
			recordingSearchProvider = new RecordingSearchProvider();
		}
		return recordingSearchProvider;
	}
	
	public EventSearchProvider getEventSearchProvider() {
		if (eventSearchProvider == null) {
			eventSearchProvider = new EventSearchProvider();
		}
		return eventSearchProvider;
	}

	public CouponProvider getCouponProvider() {
		if (couponProvider == null) {
			couponProvider = new CouponProvider();
		}
		return couponProvider;
	}

	public CartManager getCartManager() {
		if (cartManager == null)
			cartManager = new CartManager();

		return cartManager;
	}

	public LinkSearchProvider getLinkSearchProvider() {
		if (linkSearchProvider == null) linkSearchProvider = new LinkSearchProvider();
		return linkSearchProvider;
	}

	public ProgramSearchProvider getProgramSearchProvider() {
		if (programSearchProvider == null) programSearchProvider = new ProgramSearchProvider();
		return programSearchProvider;
	}
	
	/**
	 * @return The singleton object that is used to retrieve and cache search history.
	 */
	public SearchHistoryManager getSearchHistoryManager() {
		if (searchHistoryManager == null) {
			searchHistoryManager = new SearchHistoryManager(this);
		}
		return searchHistoryManager;
	}

	public WildcardManager getWildcardManager() {
		if (wildcardManager == null) wildcardManager = new WildcardManager();
		return wildcardManager;
	}

	public ExpiringRecordingsManager getExpiringRecordingsManager() {
		if (expiringRecordingsManager  == null) expiringRecordingsManager = new ExpiringRecordingsManager();
		return expiringRecordingsManager;
	}
	
	public FlatRecordingsManager getAllRecsManager() {
		if (allRecsManager == null) allRecsManager = new FlatRecordingsManager(Recording.RecordingState.finished);
		return allRecsManager;
	}
	
	public RecordingsOfTypeManager getMovieTypeRecordingsManager() {
		if (movieTypeRecordingsManager == null) {
			movieTypeRecordingsManager = new RecordingsOfTypeManager(ShowType.movie);
		}
		return movieTypeRecordingsManager;
	}

	public RecordingsOfTypeManager getSeriesTypeRecordingsManager() {
		if (seriesTypeRecordingsManager == null) {
			seriesTypeRecordingsManager = new RecordingsOfTypeManager(ShowType.series);
		}
		return seriesTypeRecordingsManager;
	}

	public ViewDefinitionManager getViewDefinitionManager() {
		if (viewDefinitionManager  == null) viewDefinitionManager = new ViewDefinitionManager();
		return viewDefinitionManager;
	}

	public DuplicateManager getDuplicateManager() {
		if (duplicateManager == null) duplicateManager = new DuplicateManager();
		return duplicateManager;
	}

	public NetworkActivityMonitor getNetworkActivityMonitor() {
		return networkActivityMonitor;
	}

	public SettingsManager getSettingsManager() {
		if (settingsManager == null) settingsManager = new SettingsManager(getApplicationContext());
		return settingsManager;
	}

	public WlanStatusManager getWlanStatusManager() {
		return wlanStatusManager;
	}

	/**
	 * handleLogOut treats a null result here as having no session and does nothing.
	 */
	public PrivirelAuthenticator getAuthenticator() {
		return comms.getAuthenticator();
	}
	
	public void setSelectedContentCategory(ContentCategory cc) {
		selectedContentCategory = cc;
	}
	
	public ContentCategory getSelectedContentCategory() {
		return selectedContentCategory;
	}

	public SearchRecordingsManager getRecordingsSearchManager() {
		if (recordingsSearchManager == null) {
			recordingsSearchManager = new SearchRecordingsManager();
		}
		return recordingsSearchManager;
	}
	
	public RecycleBinManager getRecycleBinManager() {
		if (recycleBinManager == null) {
			recycleBinManager = new RecycleBinManager();
		}
		return recycleBinManager;
	}

	public CurrentPlayContent getPlayContent() {
		return playContent;
	}

	public void setPlayContent(CurrentPlayContent playContent) {
		this.playContent = playContent;
	}

	public VideoModel getVideoModelForBackgroundPlay() {
		return videoModelForBackgroundPlay;
	}

	public void setVideoModelForBackgroundPlay(VideoModel videoModelForBackgroundPlay) {
		this.videoModelForBackgroundPlay = videoModelForBackgroundPlay;
	}

	/**
	 * Stores the mode and applies it immediately; AppCompat recreates started activities to apply
	 * a new night mode.
	 */
	public void setTheme(Theme theme) {
		SettingsUtil.setTheme(this, theme.mode);
		AppCompatDelegate.setDefaultNightMode(theme.mode);
	}

	private OkHttpClient client;
	private ReminderManager reminderManager;
	private FeedbackManager feedbackManager;

	/**
	 * Builds a Comms builder from the stored credentials, account info, authentication and the
	 * server environment chosen in settings. Used at startup and on language change.
	 */
	private Comms.Builder createCommsBuilder() {
		CredentialManager credentialManager = CredentialManager.getInstance(getApplicationContext());
		return createCommsBuilder(credentialManager.getCredentials())
				.accountInformation(credentialManager.getAccountV2Information())
				.authentication(credentialManager.getAuthentication())
				.environment(getSettingsManager().getSettings().getServerEnvironment());
	}

	/**
	 * Builds a Comms builder for explicit credentials; null gives an environment without
	 * credentials, which logout uses. Every builder receives the shared client.
	 */
	public Comms.Builder createCommsBuilder(Credentials credentials) {
		return new Comms.Builder(this, credentials, client);
	}

	/**
	 * Only a logout started by the user keeps the old authenticator to revoke its token; for
	 * authentication errors and account type changes no token is revoked.
	 */
	private void resetCommsOnLogout(LogoutReason reason) {
		// When logging out, set up the environment without credentials
		PrivirelAuthenticator authenticator = null;

		Comms.Builder builder = createCommsBuilder(null);
		if (reason == LogoutReason.User) {
			authenticator = getAuthenticator();
		}

		// The old authenticator is captured before this call replaces Comms, because
		// getAuthenticator afterwards returns the new one, which has no credentials.
		setupEnvironment(builder);

		if (authenticator != null) {
			// Revocation errors are swallowed by onErrorComplete and the result is not awaited, so
			// logout continues even when the server cannot be reached.
			authenticator.invalidateAccessToken().onErrorComplete().subscribe();
		}
	}

	/**
	 * Drops the stored credentials and the download user, marks any pending partner flow as
	 * needing login again and wipes application state. Only then does it run the callback, so the
	 * login screen opens on a cleared state.
	 */
	private void resetStateOnLogout(Runnable onLogoutCompleted) {
		CredentialManager.getInstance(this).setCredentials(null);
		getPrivirelDownloadManager().setCurrentUser(null);
		
		PartnerData partnerData = getPendingPartnerData();
		if (partnerData != null) partnerData.setUserLoginRequired(true);

		getInstance().clearApplicationState();
		if (onLogoutCompleted != null) {
			onLogoutCompleted.run();
		}
	}

	/**
	 * Returns at once when there is no authenticator, so nothing is posted or cleared in that
	 * case. Otherwise the logout event is posted first, then Comms is rebuilt without credentials,
	 * then user state is wiped.
	 */
	public void handleLogOut(LogoutReason reason, Runnable onLogoutCompleted) {
		if (getAuthenticator() == null) {
			return;
		}

		Utility.Log.v(TAG, "handleLogOut(), reason: " + reason);
		EventBus.getDefault().post(new LogoutEvent(reason));

		resetCommsOnLogout(reason);
		resetStateOnLogout(onLogoutCompleted);
    }
	
	public FirebaseAnalytics getFirebaseAnalytics() {
		return FirebaseAnalytics.getInstance(this);
	}

	public ReminderManager getReminderManager() {
		if (reminderManager == null) {
			reminderManager = new ReminderManager(this);
		}
		return reminderManager;
	}
	
	/**
	 * FORCED when the minimum version is above this build, AVAILABLE when only the current version
	 * is, otherwise CURRENT.
	 */
	public enum UpdateState {
		FORCED,
		AVAILABLE,
		CURRENT,
	}

	/**
	 * In the shown code, only User causes token revocation in resetCommsOnLogout, and the error
	 * listener passes AuthenticationError.
	 */
	public enum LogoutReason {
		User,
		AuthenticationError,
		AccountTypeChanged,
	}
	
	 // update the update state according to Remote Config.
    @Subscribe
	public void onRemoteConfigChanged(RemoteConfig.RemoteConfigChangedEvent ev) {
		// Reached through the EventBus registration made in onCreate.
		checkVersion();
	}

	private void checkVersion() {
		long currentVersion = RemoteConfig.getInstance().getLong("version_current_v2");
		long minimumVersion = RemoteConfig.getInstance().getLong("version_minimum");
		// version code of this build
		long currentCode = 34784L;
		// The minimum is checked first, so it wins. With a minimum of 34790 the state is FORCED
		// whatever the current value is; with a minimum of 34000 and a current value of 34790 it
		// is AVAILABLE; with both at or below 34784 it is CURRENT.
		updateState = minimumVersion > currentCode ? UpdateState.FORCED : currentVersion > currentCode ? UpdateState.AVAILABLE : UpdateState.CURRENT;
	}

	/**
	 * Returns the name of the current process
	 *
	 * @return process name, or an empty string if it cannot be found
	 */
	private String getProcessNameCustom()
	{
		// Finds the entry whose pid matches this process in the running process list. A null list
		// or no match returns the empty string.
		String processName = "";

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
		if (runningProcesses == null)
		{
			return processName;
		}

		for (ActivityManager.RunningAppProcessInfo info : runningProcesses)
		{
			if (info.pid == android.os.Process. myPid())
			{
				processName = info.processName;
				break;
			}
		}
		return processName;
	}

	public IntegrityChecker getIntegrityChecker() {
		if (integrityChecker == null) integrityChecker = new IntegrityChecker(this);
		return integrityChecker;
	}

	public EpgHighlightManager getEpgHighlightManager() {
		if (epgHighlightManager == null)
			epgHighlightManager = new EpgHighlightManager(this);

		return epgHighlightManager;
	}

	/**
	 * Returns a PublishSubject that emits true once account info has been refreshed, or straight
	 * away for users without credentials. With credentials, the fetched info is stored, access
	 * info is updated from it and analytics are re-initialized before true is emitted. A failed
	 * request errors the subject.
	 */
	public PublishSubject updateAccountInfo() {
		RestAPI restAPI = getRestAPI();
		PublishSubject s = PublishSubject.create();

		// On a null API the subject errors immediately; a terminated PublishSubject still hands that
		// error to later subscribers. The true for users without credentials is posted to the main
		// thread, so a caller there can subscribe first.
		if (restAPI == null) {
			s.onError(new NullPointerException());
		} else {
			CredentialManager credentialManager = CredentialManager.getInstance(this);

			boolean hasCredentials = credentialManager.hasCredentials();
			if (!hasCredentials) {
				initAnalytics();
				new Handler(Looper.getMainLooper()).post(() -> s.onNext(true));
			} else {
				// Requests every account info category at once.
				restAPI.getAccountV2Information(EnumSet.allOf(RestAPI.AccountInfoCategory.class))
						.doOnSuccess(a -> {
							CredentialManager.getInstance(getApplicationContext()).setAccountV2Information(a);
							getProgramLibraryAccessManager().updateAccessInfoFromServer(a, null, null);
							initAnalytics();
						}).map(a -> true).toObservable().subscribe(s);
			}
		}

		return s;
	}
}
