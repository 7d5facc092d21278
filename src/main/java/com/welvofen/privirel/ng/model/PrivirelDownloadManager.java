/*
 * Manages offline video downloads for the signed-in user on top of the ExoPlayer DownloadManager,
 * along with their DRM licenses, per-user Room records, bookmarks and queued usage statistics.
 * Each download request carries a JSON content id in its data bytes. That id keys the in-memory
 * map of downloads, the DownloadRelatedData map, the pending-request set and the database rows.
 * Starting a download runs an integrity check and gathers the image, URL, entitlement and
 * bookmark; a DownloadStarter then prepares the manifest, picks tracks, fetches an offline license
 * and hands the request to the download service. The service's state changes come back through
 * onDownloadChanged and onDownloadRemoved. Listener callbacks are always posted to the main
 * thread, license calls share one static lock, and the download manager is rebuilt when the user
 * changes.
 */
package com.welvofen.privirel.ng.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.download.DownloadData;
import com.welvofen.privirel.ng.model.download.DownloadDataDao;
import com.welvofen.privirel.ng.model.download.DownloadDataDatabase;
import com.welvofen.privirel.ng.model.download.OfflineDownload;
import com.welvofen.privirel.ng.model.download.OfflineUsageStats;
import com.welvofen.privirel.ng.model.download.WatchedOffline;
import com.welvofen.privirel.ng.ui.offline.OfflineDialog;
import com.welvofen.privirel.player.ExoPlayerControl;
import com.welvofen.privirel.player.IntegrityResult;
import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.player.drm.DrmTodayMediaDrmCallback;
import com.welvofen.privirel.player.drm.LicenseException;
import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.VideoModelFactory;
import com.welvofen.privirel.player.offline.EVDashManifestParser;
import com.welvofen.privirel.player.offline.OfflinePlayable;
import com.welvofen.privirel.player.offline.PrivirelDownloadService;
import com.welvofen.privirel.ui.ApplicationVisibility;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.NetworkObserver;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.offline.DashDownloader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Triple;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.Playable;
import privirel.ng.data.usagestats.PlayerUsageStats;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.data.DownloadLinkRequest;
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.ReportDownloadRequest;
import privirel.ng.mediamorph.data.UsageStats;
import privirel.ng.mediamorph.data.VideoDownloadUrl;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.restapi.RestAPI;

/**
 * Acts as the listener of the ExoPlayer DownloadManager it creates. It is registered only after
 * persisted downloads have been loaded into the maps, and it is removed again in reset before that
 * manager is released.
 */
public class PrivirelDownloadManager implements DownloadManager.Listener {
    private static final String TAG = "PrivirelDownloadManager";

    /**
     * Possible values of the downloadDirectory and cacheDirectory fields and of the stored
     * "downloadDirectory" preference. External is used only when a removable storage directory
     * exists at construction.
     */
    private static final int DOWNLOAD_DIRECTORY_INTERNAL = 0;
    private static final int DOWNLOAD_DIRECTORY_EXTERNAL = 1;

    // Stop reasons set on downloads that are removed by this class
    private static final int STOP_REASON_NO_DOWNLOAD_DATA = 16;
    /**
     * Set on a failed download while it is being removed, so that onDownloadRemoved adds it back
     * with a refreshed URI instead of deleting its data.
     */
    private static final int STOP_REASON_REDOWNLOAD = 32;

    /**
     * Shared serializer for the ContentId JSON that is written into, and read back from, each
     * DownloadRequest's data bytes.
     */
    private static final Gson gson = new Gson();

    /**
     * Callbacks for UI code. Every one is delivered through mainThreadHandler, so listeners run on
     * the main thread whichever thread caused the change.
     */
    public interface Listener {
        void onDownloadChanged(Download download);
        void onDownloadRemoved(Download download);
        void onLicenseTimeUpdated(Download download);
        void onDownloadProgressUpdate(Download download);
        /**
         * Fired with true when a content id enters pendingRequests and with false each time
         * removal is requested, even if the id was not in the set.
         */
        void onRequestPendingChanged(String id, boolean requestPending);
    }

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Removable storage directory if one was found at construction, else null. In that case the
     * external size getters return -1.
     */
    private final File externalStoragePath;
    /**
     * Non-removable app storage directory. It falls back to getFilesDir when internal storage is
     * selected and none was found, and may stay null when external storage is selected.
     */
    private final File internalStoragePath;

    private final DatabaseProvider databaseProvider;

    /**
     * Largest video height in pixels used for the HD size estimate, or 0 when the screen's shorter
     * side does not exceed 576. Both limits are derived in the constructor.
     */
    private final int highDownloadQualityUpperLimit;
    private final int normalDownloadQualityUpperLimit;

    /**
     * Handler on mThread. It runs downloadProgressUpdateRunnable, so progress polling stays off
     * the main thread.
     */
    private final Handler mHandler;
    private final Handler mainThreadHandler;

    /**
     * Worker thread started in the constructor. Its looper backs both mHandler and mScheduler;
     * onResult runs there and DownloadStarter calls prepare there.
     */
    private final HandlerThread mThread;
    private final Scheduler mScheduler;

    /**
     * Room database holding the current user's DownloadData, the watched-offline queue and the
     * offline usage stats. It is null when no user was known at construction, and setCurrentUser
     * replaces it for a new user.
     */
    private DownloadDataDatabase downloadDataDatabase;

    /**
     * Every license download, release and duration query in this class holds this lock. Because it
     * is static, at most one such call runs at a time across all instances.
     */
    private static final Object licenseAccessLock = new Object();

    /**
     * Known downloads keyed by content id. loadDownloads and onDownloadChanged fill it;
     * onDownloadRemoved and reset empty it.
     */
    private final HashMap<String, Download> downloads = new HashMap<>();
    /**
     * Per-content metadata keyed by content id. An entry is added before a download request is
     * sent, so onDownloadChanged can look it up, and it is removed together with the download.
     */
    private final HashMap<String, DownloadRelatedData> downloadDataMap = new HashMap<>();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Content ids with an add, remove, redownload or license update in flight. Public operations
     * return early for these ids, and any download state change clears the id.
     */
    private final HashSet<String> pendingRequests = new HashSet<>();
    /**
     * Bound to the looper of the thread that constructs this manager; used only to show error
     * popups.
     */
    private final Handler uiThreadHandler = new Handler();
    private final DataSource.Factory upstreamFactory;

    /**
     * SimpleCache holding downloaded media under the "downloads" folder of the chosen directory.
     * It survives user changes, and reset releases it only when the directory kind changed.
     */
    private Cache downloadCache;

    /**
     * Sanitized user name. It also names the user's database and download index table; the index
     * uses "" when it is null.
     */
    private String currentUser;

    /**
     * Picks the storage directories, reads preferences, derives the quality limits, starts the
     * worker thread and opens the user's database. Startup then finishes either at once when
     * offline, or after a registration check that may wipe the downloads of an unregistered
     * device.
     */
    public PrivirelDownloadManager(final Context context, final DatabaseProvider databaseProvider, final DataSource.Factory upstreamFactory,
                                 final String currentUser) {
        this.context = context;

        File externalStoragePath = null;
        File internalStoragePath = null;
        File[] storagePaths = context.getExternalFilesDirs(null);

        // When several directories are of the same kind, the last one wins. Null entries, which
        // the platform returns for storage that is currently unavailable, are skipped.
        for (File directory : storagePaths) {
            try {
                if (directory != null && Environment.isExternalStorageRemovable(directory)) {
                    externalStoragePath = directory;
                } else if (directory != null) {
                    internalStoragePath = directory;
                }
            } catch (IllegalArgumentException e) {
                Utility.Log.d(TAG, "External storage check failed", e);
            }
        }

        preferences = context.getSharedPreferences("PrivirelDownloadManager", Context.MODE_PRIVATE);

        // External storage is used only if it was saved as the preference and a removable
        // directory exists right now; otherwise downloads go to internal storage.
        if (preferences.getInt("downloadDirectory", DOWNLOAD_DIRECTORY_INTERNAL) == DOWNLOAD_DIRECTORY_EXTERNAL &&
                externalStoragePath != null) {
            downloadDirectory = DOWNLOAD_DIRECTORY_EXTERNAL;
        } else {
            downloadDirectory = DOWNLOAD_DIRECTORY_INTERNAL;

            if (internalStoragePath == null) {
                internalStoragePath = context.getFilesDir();
            }
        }

        this.externalStoragePath = externalStoragePath;
        this.internalStoragePath = internalStoragePath;

        // The default of 576 is a video height in pixels, compared against track heights in
        // downloadCurrentQuality.
        this.selectedDownloadQuality = preferences.getInt("downloadQuality", 576);

        this.databaseProvider = databaseProvider;
        this.upstreamFactory = upstreamFactory;

        this.currentUser = sanitizeUsername(currentUser);

        // Uses the screen's shorter side. For a 1080x2340 screen: device height 1080, supported
        // 1079, high limit 1079, normal limit 576. For 480x800: supported 480, high limit 0 (no
        // HD) and normal limit 480.
        int deviceScreenHeight = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        int supportedScreenHeight = Math.min(deviceScreenHeight, 1079);

        this.highDownloadQualityUpperLimit = supportedScreenHeight > 576 ? supportedScreenHeight : 0;
        this.normalDownloadQualityUpperLimit = Math.min(deviceScreenHeight, 576);

        mThread = new HandlerThread("PrivirelDownloadManager-HandlerThread");
        mThread.start();

        mScheduler = AndroidSchedulers.from(mThread.getLooper());
        mHandler = new Handler(mThread.getLooper());
        mainThreadHandler = new Handler(Looper.getMainLooper());

        // The database file is named per user; for example, user "a.b" gives "DownloadDataab". A
        // schema downgrade drops the data instead of failing.
        if (currentUser != null) {
            downloadDataDatabase = Room.databaseBuilder(context, DownloadDataDatabase.class,
                    "DownloadData".concat(sanitizeUsername(currentUser)))
                    .addMigrations(DownloadDataDatabase.migrations)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build();
        }

        // Without a network the registration check is skipped. continueStartup repeats the check
        // each time the app comes to the foreground with a connection.
        if (!Utility.isNetworkAvailable(context)) {
            continueStartup();
        } else {
            checkRegistration(this::continueStartup);
        }
    }

    /**
     * Routes the integrity result to exactly one of the three runnables by comparing it with OK
     * and CLOCK_ERROR; any other result counts as failure. Errors from the check itself go to
     * errorHandler.
     */
    private void checkIntegrity(final Runnable ok, final Runnable clockError, final Runnable failure,
                                final Consumer<Throwable> errorHandler) {
        PrivirelApplication.getInstance().getIntegrityChecker().checkIntegrity()
                .subscribe(integrityResult -> {
                    if (integrityResult == IntegrityResult.OK) {
                        ok.run();
                    } else if (integrityResult == IntegrityResult.CLOCK_ERROR) {
                        clockError.run();
                    } else {
                        failure.run();
                    }
                }, errorHandler::accept);
    }

    /**
     * Builds a manager with the stored credentials' user name (null when there are none), a new
     * ExoDatabaseProvider and an HTTP source that sends the app's user agent.
     */
    public static PrivirelDownloadManager build(final Context context) {
        final CredentialManager credentialManager = CredentialManager.getInstance(context);
        final Credentials credentials = credentialManager.getCredentials();
        final String currentUser = credentials == null ? null : credentials.getUsername();
        final ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
        final DefaultHttpDataSource.Factory upstreamFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Utility.getUserAgentString(context));

        return new PrivirelDownloadManager(context, databaseProvider, upstreamFactory, currentUser);
    }

    /**
     * Runs the callback after every outcome: registered; not registered, once cleanup has finished
     * or failed; a status request error; or no stored credentials. The server's answer is handled
     * on a new thread.
     */
    private void checkRegistration(final Runnable registeredAndNotRegistered) {
        if (CredentialManager.getInstance(context).hasCredentials()) {
            PrivirelApplication.getInstance().getUserAccountApi()
                    .getRegistrationStatus(CredentialManager.getInstance(context).getDeviceId())
                    .observeOn(Schedulers.newThread())
                    .subscribe(registrationStatus -> {
                        Utility.Log.d(TAG, "got registration status, registered: " + registrationStatus.isRegistered());
                        if (!registrationStatus.isRegistered()) {
                            // An unregistered device loses all downloads, licenses and stored
                            // data. The callback still runs if releasing the licenses fails.
                            removeDownloadDataAndLicenses().subscribe(registeredAndNotRegistered::run, error -> {
                                Utility.Log.e(TAG, "could not release licenses", error);
                                registeredAndNotRegistered.run();
                            });
                        } else {
                            registeredAndNotRegistered.run();
                        }
                    }, error -> {
                        Utility.Log.e(TAG, "error in checking registration status", error);
                        registeredAndNotRegistered.run();
                    });
        } else {
            registeredAndNotRegistered.run();
        }
    }

    /**
     * Removes every download from the current manager at once. It returns a Completable that, when
     * subscribed, releases every stored license and then clears the download data table; with no
     * database it completes immediately.
     */
    private Completable removeDownloadDataAndLicenses() {
        Utility.Log.d(TAG, "removeDownloadDataAndLicenses");

        if (downloadManager != null) {
            downloadManager.removeAllDownloads();
        }

        if (downloadDataDatabase != null) {
            final DownloadDataDao downloadDataDao = downloadDataDatabase.getDownloadDataDao();

            return downloadDataDao.getAllLicenseKeys()
                    .subscribeOn(Schedulers.newThread())
                    .flatMapCompletable(allLicenses -> {
                        final OfflineLicenseHelper licenseHelper = getOfflineLicenseHelper(null);

                        // All licenses are released while the lock is held once, and a failure on
                        // one license does not stop the rest.
                        synchronized (licenseAccessLock) {
                            for (byte[] license : allLicenses) {
                                try {
                                    licenseHelper.releaseLicense(license);
                                } catch (DrmSession.DrmSessionException e) {
                                    // Ignored, continue with the remaining licenses
                                }
                            }
                        }

                        licenseHelper.release();

                        return downloadDataDao.clearDownloadData();
                    });
        }

        return Completable.complete();
    }

    /**
     * Builds the download manager, then subscribes for the app's lifetime to foreground events.
     * Each one switches to a fresh network-state stream.
     */
    private void continueStartup() {
        createDownloadManager();

        PrivirelApplication.getInstance().foregroundObserver()
                .filter(applicationVisibility -> applicationVisibility == ApplicationVisibility.FOREGROUND)
                .switchMap(applicationVisibility -> NetworkObserver.getInstance().networkState())
                .filter(networkState -> networkState == NetworkObserver.NetworkState.CONNECTED)
                .subscribe(networkState -> {
                    processCachedBookmarkUpdates();
                    processCachedUsageStatsUpdates();
                    checkRegistration(() -> { });
                });
    }

    /**
     * Reacts only to a real change of the sanitized name. Passing the same user, or null while
     * already signed out, does nothing.
     */
    public void setCurrentUser(@Nullable final String currentUser) {
        final String sanitizedUsername = sanitizeUsername(currentUser);

        if (sanitizedUsername == null) {
            // On sign-out the database reference is kept and only the download manager is rebuilt,
            // with its index under the empty name.
            if (this.currentUser != null) {
                this.currentUser = null;

                createDownloadManager();
            }
        } else if (!sanitizedUsername.equals(this.currentUser)) {
            this.currentUser = sanitizedUsername;

            if (downloadDataDatabase != null) {
                downloadDataDatabase.close();
            }

            downloadDataDatabase = Room.databaseBuilder(context, DownloadDataDatabase.class,
                    "DownloadData".concat(sanitizeUsername(sanitizedUsername)))
                    .addMigrations(DownloadDataDatabase.migrations)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build();

            // The manager is rebuilt only after the registration check, so an unregistered device
            // has the new user's downloads wiped first.
            checkRegistration(this::createDownloadManager);
        }
    }

    /**
     * Keeps only ASCII letters and digits, so "a.b-c_1" becomes "abc1"; null stays null.
     */
    private String sanitizeUsername(@Nullable final String username) {
        return username == null ? null : username.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Synchronized with getDownloadManager. It tears down any existing manager, reuses the cache
     * unless the directory kind changed, and creates a manager whose index, cache and downloader
     * factory are wired together here.
     */
    private synchronized void createDownloadManager() {
        final boolean recreate = downloadManager != null;

        if (recreate) {
            // The cache is released only when it was created in a different directory kind than
            // the current one.
            final boolean directoryChanged = downloadCache != null && downloadDirectory != cacheDirectory;

            reset(directoryChanged);
        }

        // DefaultDownloadIndex keeps a separate table for each name, so each user sees only their
        // own download records, while the media cache is shared.
        final String username = currentUser != null ? currentUser : "";

        if (downloadCache == null) {
            downloadCache = new SimpleCache(new File(getDownloadDirectoryPath(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
            cacheDirectory = downloadDirectory;
        }

        // Three threads shared by every downloader this manager creates; reset shuts the pool down
        // and drops it.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(3);
        }

        final DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(databaseProvider, username);
        final CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(downloadCache)
                .setUpstreamDataSourceFactory(upstreamFactory);
        final DownloadManager downloadManager = new DownloadManager(context, downloadIndex,
                new DefaultDownloaderFactory(cacheDataSourceFactory, executorService) {
                    @Override
                    public Downloader createDownloader(DownloadRequest request) {
                        MediaItem updatedRequest = new MediaItem.Builder()
                                .setUri(request.uri)
                                .setStreamKeys(request.streamKeys)
                                .build();

                        return new DashDownloader(
                                updatedRequest,
                                new EVDashManifestParser(),
                                cacheDataSourceFactory,
                                executorService);
                    }
                });

        // Assigned before loading, so the removals issued from loadDownloads act on this manager.
        this.downloadManager = downloadManager;
        // Restrict the number of simultaneous downloads to one.
        downloadManager.setMaxParallelDownloads(1);

        final boolean finalRecreate = recreate;

        // Load from persistence, and add listener after that
        final Completable loadDownloads = loadDownloads(downloadManager.getDownloadIndex());

        // The load runs on an I/O thread and its errors are ignored. Only then is this listener
        // added, so callbacks for restored downloads find their data already in the maps. A
        // rebuilt manager asks the running service to reset; a first start launches the service in
        // the foreground.
        loadDownloads.subscribeOn(Schedulers.io())
                .onErrorComplete()
                .doOnComplete(() -> {
                    downloadManager.addListener(this);

                    if (finalRecreate) {
                        PrivirelDownloadService.sendResetServiceRequest(context);
                    } else {
                        DownloadService.startForeground(context, PrivirelDownloadService.class);
                    }
                })
                .subscribe();
    }

    /**
     * Removes the listener before release so the teardown triggers no callbacks here. In-memory
     * state is dropped because loadDownloads refills it for the new manager.
     */
    private void reset(final boolean releaseDownloadCache) {
        downloadManager.removeListener(this);

        downloadManager.release();
        downloadManager = null;

        downloads.clear();
        downloadDataMap.clear();
        pendingRequests.clear();

        executorService.shutdown();
        executorService = null;

        if (releaseDownloadCache) {
            downloadCache.release();
            downloadCache = null;
        }
    }

    /**
     * Returns null only for a downloadDirectory value other than the two constants.
     */
    private File getDownloadDirectoryPath() {
        switch (downloadDirectory) {
            case DOWNLOAD_DIRECTORY_INTERNAL:
                return internalStoragePath;
            case DOWNLOAD_DIRECTORY_EXTERNAL:
                return externalStoragePath;
        }

        return null;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Ignores content that already has a request pending or has no download. Otherwise it marks
     * the content pending and, if stored data exists, releases its license before asking the
     * service to remove the download; the next state change clears the pending flag.
     */
    public void removeDownload(Playable playable) {
        if (isRequestPending(playable)) {
            return;
        }

        final Download download = downloads.get(playable.getContentId());

        if (download == null) {
            return;
        }

        setRequestPending(playable);

        final DownloadData downloadData = getDownloadData(playable);

        if (downloadData != null) {
            Utility.Log.d(TAG, "releasing license for: " + playable.getContentId());

            final OfflineLicenseHelper offlineLicenseHelper = getOfflineLicenseHelper(null);

            // The license is released on an I/O thread. Errors are turned into completion, so the
            // helper is still released and the removal request is still sent.
            releaseOldLicense(offlineLicenseHelper, downloadData.getLicense())
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .doOnComplete(offlineLicenseHelper::release)
                    .subscribe(() -> {
                        DownloadService.sendRemoveDownload(context, PrivirelDownloadService.class, download.request.id, false);
                        Utility.Log.d(TAG, "removing download " + playable.getContentId());
                    });
        } else {
            Utility.Log.d(TAG, "could not remove license for: " + playable.getContentId());
            DownloadService.sendRemoveDownload(context, PrivirelDownloadService.class, download.request.id, false);
            Utility.Log.d(TAG, "removing download " + playable.getContentId());
        }
    }

    private void removePendingRequestAndNotify(Playable playable) {
        removePendingRequestAndNotify(playable.getContentId());
    }

    /**
     * Removes the id from the set right away, while listeners learn of it later on the main
     * thread.
     */
    private void removePendingRequestAndNotify(String contentId) {
        pendingRequests.remove(contentId);

        mainThreadHandler.post(() -> listeners.stream().forEach(l -> l.onRequestPendingChanged(contentId, false)));
    }

    /**
     * Adds the id right away, so a second call arriving before the listeners run is already
     * rejected by isRequestPending.
     */
    private void setRequestPending(Playable playable) {
        pendingRequests.add(playable.getContentId());

        mainThreadHandler.post(() -> listeners.stream().forEach(l -> l.onRequestPendingChanged(playable.getContentId(), true)));
    }

    public boolean isRequestPending(Playable playable) {
        return isRequestPending(playable.getContentId());
    }

    public boolean isRequestPending(String contentId) {
        if (pendingRequests.contains(contentId)) {
            Utility.Log.d(TAG, "isRequestPending returning true");
            return true;
        } else {
            Utility.Log.d(TAG, "isRequestPending returning false");
            return false;
        }
    }

    /**
     * Counts distinct ids that either have loaded data or are pending. For example, 18 stored plus
     * 3 pending with 1 shared id gives 20, so the limit is reached.
     */
    public boolean downloadLimitReached() {
        Set<String> unique = new HashSet<>();

        unique.addAll(downloadDataMap.keySet());
        unique.addAll(pendingRequests);

        return unique.size() >= 20;
    }

    private void notifyListenersOnDownloadChanged(Download download) {
        mainThreadHandler.post(() -> listeners.stream().forEach(l -> l.onDownloadChanged(download)));
    }

    /**
     * Integer division by 1048576, so 1572864 bytes gives 1 MB. The -1 returned for a missing
     * directory also becomes 0.
     */
    public int getAvailableSpaceInMb() {
        return (int) (getAvailableStorageSize() / (1024 * 1024));
    }

    /**
     * Trailers are never downloadable. Other content counts only while a download that has not
     * failed exists for it.
     */
    public boolean isAvailable(Playable playable) {
        if (playable.getContentType() == Playable.ContentType.WATCHABLE_TRAILER) {
            return false;
        }

        DownloadRequest downloadRequest = getDownloadRequest(playable);

        return downloadRequest != null;
    }

    /**
     * True only when the constructor found a usable height above 576, as on a 720-pixel or larger
     * screen.
     */
    public boolean displaySupportsHD() {
        return this.highDownloadQualityUpperLimit != 0;
    }

    /**
     * Both steps throttle themselves, so this can be called often: license times are refreshed at
     * most every 300000 ms, and bookmarks every 1200000 ms.
     */
    public void updateData() {
        loadLicenseTimes(false);
        updateBookmarks();
    }

    /**
     * Returns a download request for a content id, or null.
     * If the download is in the STATE_FAILED state, can't be used and will return null.
     * <p>
     * Does not guarantee data is available in the cache, only returns a download request if a download has been started.
     */
    @Nullable
    public DownloadRequest getDownloadRequest(Playable playable) {
        Download download = downloads.get(playable.getContentId());

        return download != null && download.state != Download.STATE_FAILED ? download.request : null;
    }

    @Nullable
    public Playable getPlayable(OfflineDownload offlineDownload){
        final String contentId = getContentIdFromDownloadRequest(offlineDownload.getRequest());
        OfflinePlayable offlinePlayable = new OfflinePlayable();
        offlinePlayable.setContentId(contentId);
        offlinePlayable.setContentName(getDownloadData(offlineDownload).getTitle());

        return offlinePlayable;
    }

    @Nullable
    public Playable getPlayable(Download download){
        final String contentId = getContentIdForDownload(download);
        OfflinePlayable offlinePlayable = new OfflinePlayable();
        offlinePlayable.setContentId(contentId);
        offlinePlayable.setContentName(getDownloadData(download).getTitle());

        return offlinePlayable;
    }

    @Nullable
    public DownloadData getDownloadData(OfflineDownload offlineDownload) {
        final DownloadRelatedData data = getDownloadRelatedData(offlineDownload);

        return data == null ? null : data.downloadData;
    }

    @Nullable
    public DownloadData getDownloadData(Download download) {
        final DownloadRelatedData data = getDownloadRelatedData(download);

        return data == null ? null : data.downloadData;
    }

    @Nullable
    public DownloadData getDownloadData(Playable playable) {
        if (playable == null) {
            return null;
        }

        final DownloadRelatedData data = downloadDataMap.get(playable.getContentId());

        if (data == null) {
            return null;
        }

        return data.downloadData;
    }

    /**
     * Simple way to get id for download.
     */
    public static String getContentIdForDownload(Download download) {
        return getContentIdFromDownloadRequest(download.request);
    }

    /**
     * Parses the JSON written by DownloadStarter.buildDownloadRequest; for example, data bytes of
     * {"id":"123"} give "123".
     */
    public static String getContentIdFromDownloadRequest(DownloadRequest request) {
        return getContentId(request).id;
    }

    private static ContentId getContentId(Download download) {
        if (download == null) {
            return null;
        }

        return getContentId(download.request);
    }

    /**
     * Returns null only for a null request, which lets getContentId(Download) pass a missing
     * download through as null.
     */
    private static ContentId getContentId(DownloadRequest request) {
        if (request == null) {
            return null;
        }

        final String json = Util.fromUtf8Bytes(request.data);

        return gson.fromJson(json, ContentId.class);
    }

    @Nullable
    private DownloadRelatedData getDownloadRelatedData(OfflineDownload download) {
        if (download == null) {
            return null;
        }

        if (download.getRequest() == null){
            return null;
        }
        final String json = Util.fromUtf8Bytes(download.getRequest().data);

        return downloadDataMap.get(gson.fromJson(json, ContentId.class).id);
    }

    @Nullable
    private DownloadRelatedData getDownloadRelatedData(Download download) {
        if (download == null) {
            return null;
        }

        final String json = Util.fromUtf8Bytes(download.request.data);

        return downloadDataMap.get(gson.fromJson(json, ContentId.class).id);
    }

    /**
     * Reads every persisted download, keeps those that have a stored DownloadData row and removes
     * the rest. It returns a Completable that fills downloads and downloadDataMap. A failure to
     * open the cursor yields an immediately completing Completable.
     */
    private Completable loadDownloads(DownloadIndex downloadIndex) {
        try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
            Map<String, Download> loadedDownloadMap = new HashMap<>();

            while (loadedDownloads.moveToNext()) {
                Download download = loadedDownloads.getDownload();

                // Downloads sharing a content id collapse into the last one read. The map is
                // filled before the cursor closes, so the later Rx steps never touch the cursor.
                loadedDownloadMap.put(getContentId(download).id, download);
            }

            // Each entry is zipped with its database row. Zipping with an empty Maybe yields
            // nothing, so a download without a row never reaches the maps.
            return Observable.fromIterable(loadedDownloadMap.entrySet())
                    .flatMapMaybe(e -> Maybe.just(e)
                            .zipWith(downloadDataDatabase.getDownloadDataDao().getDownloadDataForContentId(e.getKey())
                                            .doOnComplete(() -> {
                                                Utility.Log.e(TAG, "download data does not exist, removing download");

                                                // The orphan download is removed and marked with
                                                // STOP_REASON_NO_DOWNLOAD_DATA, which both manager
                                                // callbacks check so they skip it.
                                                downloadManager.removeDownload(e.getValue().request.id);
                                                downloadManager.setStopReason(e.getValue().request.id, STOP_REASON_NO_DOWNLOAD_DATA);
                                            }),
                                    (e2, v) -> Pair.create(e2, v))
                            .subscribeOn(Schedulers.io()))
                    .map(pair -> {
                        downloadDataMap.put(pair.first.getKey(), new DownloadRelatedData(pair.second));
                        downloads.put(pair.first.getKey(), pair.first.getValue());

                        return 0;
                    })
                    .collect(ArrayList::new, ArrayList::add)
                    .doOnSuccess(list -> {
                        loadLicenseTimes(true);

                        for (Download download : downloads.values()) {
                            notifyListenersOnDownloadChanged(download);
                        }
                    })
                    .doOnError(e -> {
                        Utility.Log.e(TAG, "Failed to load downloads", e);
                    })
                    .ignoreElement();
        } catch (IOException e) {
            Utility.Log.w(TAG, "Failed to query downloads", e);

            return Completable.complete();
        }
    }

    /**
     * Counts any tracked download, including failed ones, unlike getDownloadRequest and
     * isAvailable.
     */
    public boolean isDownloaded(Playable playable) {
        return downloads.get(playable.getContentId()) != null;
    }

    public HashMap<String, Download> getDownloads() {
        // Shallow copy, so callers can iterate it while the internal map changes.
        return new HashMap<>(downloads);
    }

    public Cache getDownloadCache() {
        return downloadCache;
    }

    public synchronized DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Returns the storage usage used by Elisa Privirel downloads.
     */
    public Single<Long> getElisaPrivirelStorageUsage() {
        // Sums the bytes of downloads in a terminal state, completed or failed. Downloads still in
        // progress are not counted.
        return Observable.fromIterable(downloads.values())
                .filter(d -> d.isTerminalState())
                .map(d -> d.getBytesDownloaded())
                .reduce(0L, (l1, l2) -> l1 + l2);
    }

    /**
     * This and the five size getters below return -1 when the matching directory is unknown, and
     * otherwise query the volume through StatFs.
     */
    public long getInternalStorageUsageSize() {
        if (this.internalStoragePath == null) {
            return -1;
        }

        return getStorageUsage(this.internalStoragePath);
    }

    public long getExternalStorageUsageSize() {
        if (this.externalStoragePath == null) {
            return -1;
        }

        return getStorageUsage(this.externalStoragePath);
    }

    public long getTotalInternalStorageSize() {
        if (this.internalStoragePath == null) {
            return -1;
        }

        return getTotalStorageSize(this.internalStoragePath);
    }

    public long getTotalExternalStorageSize() {
        if (this.externalStoragePath == null) {
            return -1;
        }

        return getTotalStorageSize(this.externalStoragePath);
    }

    public long getAvailableInternalStorageSize() {
        if (this.internalStoragePath == null) {
            return -1;
        }

        return getAvailableStorageSize(this.internalStoragePath);
    }

    public long getAvailableExternalStorageSize() {
        if (this.externalStoragePath == null) {
            return -1;
        }

        return getAvailableStorageSize(this.externalStoragePath);
    }

    /**
     * Reports space on the directory kind currently used for downloads.
     */
    public long getAvailableStorageSize() {
        switch (downloadDirectory) {
            case DOWNLOAD_DIRECTORY_INTERNAL:
                return getAvailableInternalStorageSize();
            case DOWNLOAD_DIRECTORY_EXTERNAL:
                return getAvailableExternalStorageSize();
        }

        return -1;
    }

    /**
     * Free bytes plus what current downloads already hold, minus the full estimate of each queued
     * or downloading one. For example, 2000 MB free with one download at 300 MB of an estimated
     * 1000 MB gives 1300 MB.
     */
    private long getAvailableStorageSize(File path) {
        long size = new StatFs(path.getPath()).getAvailableBytes();

        for (Download download : downloadManager.getCurrentDownloads()) {
            final DownloadData downloadData = getDownloadData(download);
            long estimatedBytes = 0;

            if (downloadData != null) {
                estimatedBytes = downloadData.getEstimatedBytes();
            }

            size += download.getBytesDownloaded();

            switch (download.state) {
                case Download.STATE_DOWNLOADING:
                case Download.STATE_QUEUED:
                    size -= estimatedBytes;
            }
        }

        return size;
    }

    /**
     * Space used on the whole volume by anything, not only by downloads.
     */
    private long getStorageUsage(File path) {
        final StatFs statFs = new StatFs(path.getPath());

        return statFs.getTotalBytes() - statFs.getAvailableBytes();
    }

    private long getTotalStorageSize(File path) {
        return new StatFs(path.getPath()).getTotalBytes();
    }

    /**
     * Stored validity counts down from lastLicenseUpdate and never goes below 0. For example,
     * 86400 s stored with 600 s elapsed gives 85800; a null download gives 0.
     */
    public long getLicenseValidity(Download download) {
        Utility.Log.d(TAG, "getLicenseValidity returning %d", download == null ? 0 : getDownloadRelatedData(download).licenseValidityInSec);

        long licenseTimeDiff = (SystemClock.elapsedRealtime() - lastLicenseUpdate) / 1000;

        return download != null ? Math.max(getDownloadRelatedData(download).licenseValidityInSec - licenseTimeDiff, 0) : 0;
    }

    /**
     * Same countdown as the Download variant, for an OfflineDownload.
     */
    public long getLicenseValidity(OfflineDownload download) {
        long licenseTimeDiff = (SystemClock.elapsedRealtime() - lastLicenseUpdate) / 1000;

        return download != null ? Math.max(getDownloadRelatedData(download).licenseValidityInSec - licenseTimeDiff, 0) : 0;
    }

    /**
     * Writes each signed byte in decimal, separated by commas, for logs; {1, -2} gives "1,-2" and
     * null gives "null".
     */
    private static String bytesToString(byte[] bytes) {
        final StringBuilder s = new StringBuilder();

        if (bytes == null) {
            return "null";
        }

        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                s.append(",");
            }

            s.append(new Integer(bytes[i]).toString());
        }

        return s.toString();
    }

    /**
     * True only between startReDownload marking the entry and onDownloadChanged storing the
     * refreshed request.
     */
    public boolean isRedownloading(Download d) {
        ContentId cs = getContentId(d);
        return (cs != null &&
                downloadDataMap.get(cs.id).redownloadPlayable != null &&
                downloadDataMap.get(cs.id).redownloadRequest == null);
    }

    /**
     * Yields the download URL (first), entitlement (second) and usage stats (third) from the
     * content's video model.
     */
    private Single<Triple<String, Entitlement, UsageStats>> getDownloadUrlAndEntitlementAndUsageStats(Playable playable) {
        return VideoModelFactory.createVideoModel(playable).getDownloadUrl(context);
    }

    /**
     * Ignores content already pending or downloaded. Otherwise it marks the content pending, runs
     * the integrity check, and on success gathers everything onResult needs. Each failure path
     * shows a popup or logs, and clears the pending flag.
     */
    public void startDownload(Playable playable, Context context, String selectedAudioLanguage) {
        if (isRequestPending(playable) || isDownloaded(playable)) {
            return;
        }

        setRequestPending(playable);

        // Disposing the check before a result arrives also clears the pending flag.
        PrivirelApplication.getInstance().getIntegrityChecker().checkIntegrity()
                .doOnDispose(() -> removePendingRequestAndNotify(playable))
                .subscribe(integrityResult -> {
                    if (integrityResult == IntegrityResult.OK) {
                        Utility.Log.d(TAG, "Device integrity ok on download");

                        // Only Watchable content has a server play position. A failed lookup falls
                        // back to position 0, updated at time 0.
                        Single<Pair<Integer, Long>> bookmarkTime = playable instanceof Watchable
                                ? PrivirelApplication.getInstance().getUserPrefsApi().getPlayPositionById(playable.getContentId(), ((Watchable) playable).getSourceType())
                                .map(playPosition -> Pair.create(playPosition.getPositionMs(), playPosition.getUpdated().getTime()))
                                .onErrorReturn(throwable -> Pair.create(0, 0L))
                                // Other playables have no bookmark, so start from the beginning.
                                : Single.just(Pair.create(0, 0L));

                        // Image, URL data and bookmark are fetched together on I/O threads. Any
                        // failure logs and clears the pending flag instead of calling onResult.
                        getImage(playable)
                                .zipWith(getDownloadUrlAndEntitlementAndUsageStats(playable), (b, r) -> {
                                    Result x = new Result();
                                    x.image = b;
                                    x.url = r.getFirst();
                                    x.entitlement = r.getSecond();
                                    x.usageStats = r.getThird();
                                    return x;
                                })
                                .zipWith(bookmarkTime, (r, bt) -> {
                                    r.bookmark = bt.first;
                                    r.bookmarkUpdated = bt.second;
                                    return r;
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(mScheduler)
                                .map(r -> {
                                    r.playable = playable;
                                    return r;
                                })
                                .doOnDispose(() -> removePendingRequestAndNotify(playable))
                                .subscribe(r -> onResult(r, context, selectedAudioLanguage), throwable -> {
                                    Utility.Log.e(TAG, "something wrong in download", throwable);
                                    removePendingRequestAndNotify(playable);
                                });
                    } else if (integrityResult == IntegrityResult.CLOCK_ERROR) {
                        Utility.Log.e(TAG, "Device integrity failure: clock on download");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Device integrity failure: clock on download"));
                        // A clock failure and a general integrity failure each show their own
                        // error popup.
                        onError(PlayerError.DRM_CLOCK_ERROR, context);
                        removePendingRequestAndNotify(playable);
                    } else {
                        Utility.Log.e(TAG, "Device integrity failure on download");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Device integrity failure on download"));
                        onError(PlayerError.DRM_INTEGRITY_ERROR, context);
                        removePendingRequestAndNotify(playable);
                    }
                }, (throwable) -> {
                    Utility.Log.e(TAG, "startDownload: unexpected error: in integrity check" + throwable);
                    removePendingRequestAndNotify(playable);
                });
    }

    /**
     * Marks a downloaded item for redownload and re-adds its existing request through the service.
     * The URL refresh happens later in onDownloadChanged if that download fails.
     */
    public void startReDownload(Playable playable, Context context) {
        Utility.Log.d(TAG, "startReDownload");

        if (isRequestPending(playable)) {
            return;
        }

        setRequestPending(playable);

        PrivirelApplication.getInstance().getIntegrityChecker().checkIntegrity()
                .subscribe(integrityResult -> {
                    if (integrityResult != IntegrityResult.OK) {
                        onError(integrityResult == IntegrityResult.CLOCK_ERROR ? PlayerError.DRM_CLOCK_ERROR : PlayerError.DRM_INTEGRITY_ERROR, context);
                        removePendingRequestAndNotify(playable);
                        return;
                    }

                    Download download = downloads.get(playable.getContentId());

                    // The content must already have a download and loaded data; this flag is what
                    // onDownloadChanged checks on failure.
                    downloadDataMap.get(getContentId(download).id).redownloadPlayable = playable;

                    // The request is sent unchanged. The pending flag is cleared by the next state
                    // change.
                    DownloadService.sendAddDownload(this.context, PrivirelDownloadService.class, download.request, false);
                }, throwable -> {
                    Utility.Log.e(TAG, "startReDownload: unexpected error: in integrity check" + throwable);
                    removePendingRequestAndNotify(playable);
                });
    }

    /**
     * Replaces the in-memory entry with a new DownloadRelatedData that carries over
     * licenseValidityInSec while its redownload fields start empty. It then writes the row on an
     * I/O thread, where ok or fail runs.
     */
    private void updateDownloadData(DownloadData data, Runnable ok, Runnable fail) {
        final DownloadRelatedData currentData = downloadDataMap.get(data.getId());
        final long currentValidity = currentData == null ? 0 : currentData.licenseValidityInSec;
        final DownloadRelatedData updatedData = new DownloadRelatedData(data);

        updatedData.licenseValidityInSec = currentValidity;

        downloadDataMap.put(data.getId(), updatedData);

        downloadDataDatabase.getDownloadDataDao().replaceDownloadData(data)
                .subscribeOn(Schedulers.io())
                .subscribe(ok::run, throwable -> fail.run());
    }

    /**
     * Fails at once when no data is loaded for the content. Otherwise it stores the new license in
     * the shared DownloadData and persists it.
     */
    private void updateLicense(Playable playable, byte[] license, Runnable ok, Runnable failure) {
        final DownloadRelatedData data = downloadDataMap.get(playable.getContentId());
        final DownloadData dd = data != null ? data.downloadData : null;

        if (dd == null) {
            failure.run();
            return;
        }

        dd.setLicense(license);

        updateDownloadData(dd,
                () -> {
                    Utility.Log.d(TAG, "Updated license for ContentId: " + playable.getContentId());
                    ok.run();
                },
                () -> {
                    Utility.Log.e(TAG, "Could not update license for ContentId: " + playable.getContentId());
                    failure.run();
                });

        // Called at once, because the in-memory DownloadData already holds the new license, so the
        // forced reload does not wait for the database write.
        loadLicenseTimes(true);
    }

    /**
     * Records that the content was watched offline; processCachedBookmarkUpdates later syncs the
     * play positions of these items. Write errors are only logged.
     */
    public void addPlayPositionOfflineUpdateToQueue(String id) {
        if (downloadDataDatabase == null) {
            return;
        }

        final WatchedOffline watchedOffline = new WatchedOffline(id);

        downloadDataDatabase.getWatchedOfflineDao().addEntry(watchedOffline)
                .subscribeOn(Schedulers.io())
                .doOnError(e -> Utility.Log.e(TAG, "Failed to add WatchedOffline to database", e))
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Syncs play positions for items watched offline. The newer of the local and server positions
     * wins: the server is updated when the local one is newer, and the local record takes the
     * result either way.
     */
    public void processCachedBookmarkUpdates() {
        // Queued items are grouped by source type so that one getPlaypositions call fetches all
        // ids of that type. Each returned position is paired back with its local item by id.
        getAllUpdatedInOfflineData()
                .subscribeOn(Schedulers.io())
                .flatMapObservable(allUpdates -> Observable.fromIterable(allUpdates)
                        .groupBy(DownloadData::getSourceType)
                        .flatMapSingle(Observable::toList)
                        .map(a -> androidx.core.util.Pair.create(a.get(0).getSourceType(), a))
                        .flatMapSingle(a -> Observable.fromIterable(a.second)
                                .map(DownloadData::getId)
                                .toList()
                                .map(idlist -> androidx.core.util.Pair.create(a.first, idlist)))
                        .flatMap(a -> PrivirelApplication.getInstance().getUserPrefsApi().getPlaypositions(a.second, a.first))
                        .flatMap(a -> Observable.fromIterable(allUpdates)
                                .filter(b -> b.getId().equals(a.getId()))
                                .map(b -> androidx.core.util.Pair.create(b, a))
                        ))
                .flatMapSingle(pair -> {
                    final PlayPosition playPosition = pair.second;
                    final DownloadData data = pair.first;
                    final UserPrefsAPI userPrefsApi = PrivirelApplication.getInstance().getUserPrefsApi();

                    // Compares update times; for example, server 1000 and local 2000 means the
                    // local position is sent, while server 3000 keeps the server value.
                    if (playPosition.getUpdated().getTime() < data.getPlayPositionUpdateTime()) {
                        // The offline position is newer, so send it to the server.
                        // Otherwise the server position is used as is.
                        return userPrefsApi.createPlayPosition(data.getId(), data.getSourceType(), data.getPlayPositionMs(), (int) data.getDurationMs());
                    }

                    return Single.just(playPosition);
                })
                .map(playPosition -> {
                    final OfflinePlayable playable = new OfflinePlayable();
                    playable.setContentId(playPosition.getId());

                    updatePlayPosition(playable, playPosition.getPositionMs(), playPosition.getUpdated().getTime());

                    return 0;
                })
                .toList()
                .subscribe(success -> {
                    clearPlayPositionUpdateQueue();
                }, throwable -> {
                    Utility.Log.e(TAG, "Failed to update play positions", throwable);
                });
    }

    private Single<List<DownloadData>> getAllUpdatedInOfflineData() {
        // With no database open there is nothing queued, so an empty list is returned.
        if (downloadDataDatabase == null) {
            return Single.just(new ArrayList<>());
        }

        return downloadDataDatabase.getWatchedOfflineDao().getAllUpdatedItems();
    }

    private void clearPlayPositionUpdateQueue() {
        if (downloadDataDatabase == null) {
            return;
        }

        downloadDataDatabase.getWatchedOfflineDao().clearData()
                .subscribeOn(Schedulers.io())
                .doOnError(e -> Utility.Log.e(TAG, "Could not empty table!", e))
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Sends every queued offline usage stat to the REST API, then empties the queue.
     */
    public void processCachedUsageStatsUpdates() {
        final Observable<PlayerUsageStats> usageStatsUpdates = getAllOfflineUsageStatsUpdates()
                .subscribeOn(Schedulers.io())
                .map(OfflineUsageStats::getPlayerUsageStats);
        final RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();

        // Throws NullPointerException at once when the REST client is missing.
        Objects.requireNonNull(restAPI);

        // Stats are sent one by one. The queue is cleared only after all sends complete, so a
        // failure keeps every entry for the next attempt.
        usageStatsUpdates
                .flatMapCompletable(usageStats -> restAPI.sendPlayerUsageStats(usageStats))
                .andThen(clearOfflineUsageStatsQueue())
                .subscribe(() -> {
                }, throwable -> {
                    Utility.Log.e(TAG, "Failed to process offline usage stats", throwable);
                });
    }

    private Observable<OfflineUsageStats> getAllOfflineUsageStatsUpdates() {
        if (downloadDataDatabase == null) {
            return Observable.empty();
        }

        return downloadDataDatabase.getOfflineUsageStatsDao().getAllOfflineUsageStats()
                .flatMapObservable(Observable::fromIterable);
    }

    private Completable clearOfflineUsageStatsQueue() {
        if (downloadDataDatabase == null) {
            return Completable.complete();
        }

        return downloadDataDatabase.getOfflineUsageStatsDao().clearData()
                .subscribeOn(Schedulers.io())
                .doOnError(e -> Utility.Log.e(TAG, "Could not empty table!", e))
                .onErrorComplete();
    }

    /**
     * Completes even when the write fails, and completes immediately when no database is open, so
     * callers never receive an error.
     */
    public Completable addUsageStatsOfflineEventToQueue(PlayerUsageStats playerUsageStats) {
        if (downloadDataDatabase == null) {
            return Completable.complete();
        }

        final OfflineUsageStats offlineUsageStats = new OfflineUsageStats(playerUsageStats);

        return downloadDataDatabase.getOfflineUsageStatsDao().addEntry(offlineUsageStats)
                .subscribeOn(Schedulers.io())
                .doOnError(e -> Utility.Log.e(TAG, "Failed to add OfflineUsageStats to database", e))
                .onErrorComplete();
    }

    /**
     * Payload serialised into each DownloadRequest's data. It links ExoPlayer downloads back to
     * content ids across restarts.
     */
    private static final class ContentId {
        final String id;

        ContentId(String id) {
            this.id = id;
        }
    }

    /**
     * Polls current downloads on mThread and reports progress to listeners only when it moved by
     * at least one percentage point.
     */
    private final Runnable downloadProgressUpdateRunnable = new Runnable() {
        // Last reported percentage per request id, kept across runs.
        private HashMap<String, Float> previousProgress = new HashMap<>();

        @Override
        public void run() {
            boolean updatesPending = false;

            for (Download download : downloadManager.getCurrentDownloads()) {
                if (download.state == Download.STATE_DOWNLOADING) {
                    updatesPending = true;

                    if (previousProgress.containsKey(download.request.id)) {
                        Float fProgress = previousProgress.get(download.request.id);

                        // For example, last reported 12.4 with 13.3 now sends nothing; 13.5 sends
                        // an update and becomes the new baseline. A download seen for the first
                        // time is always reported.
                        if (fProgress != null && Math.abs(download.getPercentDownloaded() - fProgress) >= 1.0F) {
                            previousProgress.put(download.request.id, download.getPercentDownloaded());

                            mainThreadHandler.post(() -> listeners.stream().forEach(l -> l.onDownloadProgressUpdate(download)));
                        }
                    } else {
                        previousProgress.put(download.request.id, download.getPercentDownloaded());

                        mainThreadHandler.post(() -> listeners.stream().forEach(l -> l.onDownloadProgressUpdate(download)));
                    }
                }
            }

            // Reschedules itself every 1000 ms while any download is active and stops on its own.
            // onDownloadChanged restarts it when a download enters the downloading state.
            if (updatesPending) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Directory kind chosen in the constructor; getDownloadDirectoryPath and
     * getAvailableStorageSize switch on it.
     */
    private final int downloadDirectory;
    /**
     * Directory kind the current cache was created in; compared with downloadDirectory when the
     * manager is rebuilt.
     */
    private int cacheDirectory;

    private DownloadManager downloadManager;
    private ExecutorService executorService;

    /**
     * Target video height used by downloadCurrentQuality. It can differ from the stored preference
     * when set without saving.
     */
    private int selectedDownloadQuality;

    /**
     * elapsedRealtime in ms of the last license validity change, 0 until then. Stored validities
     * count down from this instant.
     */
    private long lastLicenseUpdate = 0;

    /**
     * Starts 1200000 ms in the past, so the first updateBookmarks call always passes the throttle:
     * elapsed minus -1200000 is at least 1200000.
     */
    private long lastBookmarkUpdate = -1200000L;

    /**
     * Recomputes each download's license validity and notifies on changes. Unless forced, it does
     * nothing within 300000 ms (five minutes) of the last change.
     */
    private void loadLicenseTimes(boolean force) {
        long timeDiff = SystemClock.elapsedRealtime() - lastLicenseUpdate;

        // Avoid running this too often
        if (!force && timeDiff < 300000) {
            return;
        }

        // Each validity query runs on the single scheduler, so the queries run one at a time.
        Observable.fromIterable(downloads.entrySet())
                .flatMapSingle(entry -> Single.just(entry)
                        .zipWith(updateLicenseValidity(entry.getValue())
                                        .subscribeOn(Schedulers.single()),
                                (e, l) -> Pair.create(e, l)))
                .forEach(pair -> {
                    // Only a changed value updates the entry, notifies listeners and moves
                    // lastLicenseUpdate. An unchanged validity leaves the countdown base as it
                    // was.
                    if (downloadDataMap.get(pair.first.getKey()).licenseValidityInSec != pair.second) {
                        long oldValidity = downloadDataMap.get(pair.first.getKey()).licenseValidityInSec;
                        long newValidity = pair.second;

                        Utility.Log.d(TAG, "License validity changed, updating: old=%d, new=%d", oldValidity, newValidity);

                        downloadDataMap.get(pair.first.getKey()).licenseValidityInSec = pair.second;

                        mainThreadHandler.post(() -> listeners.stream().forEach(l -> l.onLicenseTimeUpdated(pair.first.getValue())));

                        lastLicenseUpdate = SystemClock.elapsedRealtime();
                    }
                });
    }

    /**
     * Refreshes local play positions from the server at most every 1200000 ms. The timer moves
     * only when a position arrives.
     */
    private void updateBookmarks() {
        if (SystemClock.elapsedRealtime() - lastBookmarkUpdate < 1200000L) {
            return;
        }

        // Groups downloads by source type so that one request per type fetches all their
        // positions.
        Observable.fromIterable(downloadDataMap.values())
                .map(data -> data.downloadData)
                .groupBy(DownloadData::getSourceType)
                .flatMapSingle(Observable::toList)
                .map(a -> Pair.create(a.get(0).getSourceType(), a))
                .flatMapSingle(a -> Observable.fromIterable(a.second)
                        .map(DownloadData::getId)
                        .toList()
                        .map(idlist -> Pair.create(a.first, idlist)))
                .flatMap(a -> PrivirelApplication.getInstance().getUserPrefsApi().getPlaypositions(a.second, a.first))
                .subscribeOn(Schedulers.io())
                .subscribe(playPosition -> {
                    final OfflinePlayable playable = new OfflinePlayable();
                    playable.setContentId(playPosition.getId());

                    updatePlayPosition(playable, playPosition.getPositionMs(), playPosition.getUpdated().getTime());

                    lastBookmarkUpdate = SystemClock.elapsedRealtime();
                }, throwable -> {
                    Utility.Log.e(TAG, "failed to update play positions", throwable);
                });
    }

    /**
     * Turns the gathered result into a DownloadData and starts a DownloadStarter. A null URL ends
     * the flow with only a log entry.
     */
    private void onResult(final Result result, final Context context, final String selectedAudioLanguage) {
        if (result.url == null) {
            Utility.Log.e(TAG, "Url was null");
            return;
        }

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.context);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = result.image;
        Exception e;
        String msg = "Could not close stream";

        // The thumbnail is stored as lossless PNG bytes inside the DownloadData.
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        try {
            // A license helper is built only when an entitlement came with the URL; without one,
            // DownloadStarter skips the license step.
            final OfflineLicenseHelper offlineLicenseHelper = result.entitlement != null ? getOfflineLicenseHelper(result.entitlement) : null;

            // Constructing DownloadStarter starts preparation; everything after that happens in
            // its callbacks.
            new DownloadStarter(offlineLicenseHelper, getDownloadHelper(Uri.parse(result.url), renderersFactory),
                    new DownloadData(result.playable, result.bookmark, result.bookmarkUpdated, stream.toByteArray(), result.usageStats), context, selectedAudioLanguage);

            // The bitmap is no longer needed once its PNG bytes are stored.
            if (result.image != null) {
                result.image.recycle();
            }

            stream.close();
            return;
        } catch (UnsupportedDrmException e2) {
            e = e2;
            msg = "Could not create download helper";
        } catch (IOException e3) {
            e = e3;
        }

        Utility.Log.e(TAG, msg, e);
    }

    /**
     * Logs the error and shows a download error popup for it, posted to uiThreadHandler with the
     * caller's context.
     */
    private void onError(PlayerError playerError, final Context context) {
        Utility.Log.d(TAG, "onError: error=%s", playerError);

        uiThreadHandler.post(new Runnable() {
            private final Context ctx = context;
            private final PlayerError error = playerError;

            @Override
            public void run() {
                Utility.Log.d(TAG, "run: converting error %s %s", error, PrivirelDownloadManager.this.context);
                PlayerUtility.ErrorInfo errorInfo = PlayerUtility.convertError(ctx, error, null);
                ErrorPopup ep = new ErrorPopup(ctx, R.string.error_popup_download_error_title,
                        errorInfo.errorId, R.drawable.ic_error, new ErrorPopup.ConfirmationDialogListener() {
                    @Override
                    public void confirmationDialogDismissed() {
                        Utility.Log.d(TAG, "error dialog dismissed %s ", error);
                    }
                });

                Utility.Log.d(TAG, "run: showing popup");
                ep.show();
            }
        });
    }

    /**
     * Reads the stored preference, so a quality set with updatePreferences false applies to new
     * downloads but is not returned here.
     */
    public int getSelectedDownloadQuality() {
        return preferences.getInt("downloadQuality", 576);
    }

    /**
     * Always updates the value used for track selection; persists it only when asked.
     */
    public void setSelectedDownloadQuality(int quality, boolean updatePreferences) {
        selectedDownloadQuality = quality;

        Utility.Log.d(TAG, "selectedDownloadQuality set to: " + quality);

        if (updatePreferences) {
            preferences.edit().putInt("downloadQuality", quality).apply();
        }
    }

    private boolean deviceSupportsVideoFormat(Format format) {
        Utility.Log.d(TAG, "deviceSupportsVideoFormat %s", Format.toLogString(format));

        return true;
    }

    /**
     * Supported only when ExoPlayer can derive a codec profile and level from the format's codecs
     * string.
     */
    private boolean deviceSupportsAudioFormat(Format format) {
        boolean res = MediaCodecUtil.getCodecProfileAndLevel(format) != null;

        Utility.Log.d(TAG, "deviceSupportsAudioFormat %s %s", Format.toLogString(format), Boolean.toString(res));

        return res;
    }

    /**
     * Estimates download sizes in bytes for normal and HD quality and collects readable names of
     * supported audio languages. The result is a pair of a two-element Long array and a list.
     */
    private Pair parseEstimatedSizesAndLanguages(DashManifest localDashManifest) {
        Long[] estimates = new Long[2];
        int tot = 0;
        int totHighQualityVideo = 0;
        int totNormalQualityVideo = 0;
        HashSet<String> languages = new HashSet<>();

        estimates[0] = 0L;
        estimates[1] = 0L;

        for (int j = 0; j < localDashManifest.getPeriodCount(); j++) {
            Format highQualityVideoTrackFormat = null;
            Format normalQualityVideoTrackFormat = null;
            Format audiotrackFormat = null;

            for (AdaptationSet adaptationSets : localDashManifest.getPeriod(j).adaptationSets) {
                if (adaptationSets.type == C.TRACK_TYPE_AUDIO || adaptationSets.type == C.TRACK_TYPE_VIDEO) {
                    for (Representation representations : adaptationSets.representations) {
                        Format format = representations.format;
                        if (adaptationSets.type == C.TRACK_TYPE_VIDEO) {
                            if (deviceSupportsVideoFormat(format)) {
                                // Select normal quality video format
                                if (normalQualityVideoTrackFormat != null) {
                                    // Moves toward the tallest height within the limit, and steps
                                    // down while the current pick is above it. With a limit of 576
                                    // and heights 1080, 720, 480, 360 in that order, the picks go
                                    // 1080, 720, 480, and 480 stays.
                                    if ((normalQualityVideoTrackFormat.height < format.height &&
                                            format.height <= normalDownloadQualityUpperLimit) ||
                                            (normalQualityVideoTrackFormat.height > format.height &&
                                                    normalQualityVideoTrackFormat.height > normalDownloadQualityUpperLimit)) {
                                        normalQualityVideoTrackFormat = format;
                                    }
                                } else {
                                    normalQualityVideoTrackFormat = format;
                                }

                                // Select high quality video format
                                if (highQualityVideoTrackFormat != null) {
                                    if ((highQualityVideoTrackFormat.height < format.height &&
                                            format.height <= highDownloadQualityUpperLimit) ||
                                            (highQualityVideoTrackFormat.height > format.height &&
                                                    highQualityVideoTrackFormat.height > highDownloadQualityUpperLimit)) {
                                        highQualityVideoTrackFormat = format;
                                    }
                                } else {
                                    highQualityVideoTrackFormat = format;
                                }
                            }
                        } else {
                            boolean audioTypeSupported = deviceSupportsAudioFormat(format);
                            String language = format.language;

                            if (audioTypeSupported) {
                                language = TrackModel.toHumanReadableString(context, format.language);
                                languages.add(language);
                            }

                            // Keeps the highest-bitrate supported audio track of the period;
                            // language does not matter for the estimate.
                            if (audioTypeSupported && (audiotrackFormat == null || audiotrackFormat.bitrate < format.bitrate)) {
                                audiotrackFormat = format;
                            }
                        }
                    }
                }
            }

            if (normalQualityVideoTrackFormat != null) {
                totNormalQualityVideo += normalQualityVideoTrackFormat.bitrate;
            }

            if (highQualityVideoTrackFormat != null) {
                totHighQualityVideo += highQualityVideoTrackFormat.bitrate;
            }

            if (audiotrackFormat != null) {
                tot += audiotrackFormat.bitrate;
            }
        }

        // Averages the per-period sums and adds a fixed 15000. For example, one period with
        // 2000000 video and 128000 audio gives 2143000 bit/s; over 3600000 ms that is 2143000 x
        // 3600 / 8 = 964350000 bytes.
        final int totalBitratesNormal = (int) ((totNormalQualityVideo + tot) / (float) localDashManifest.getPeriodCount()) + 15000;
        final int totalBitratesHD = (int) ((totHighQualityVideo + tot) / (float) localDashManifest.getPeriodCount()) + 15000;

        estimates[0] = (long) (totalBitratesNormal * (localDashManifest.durationMs / 1000.0) / 8.0);

        // The HD estimate stays 0 when the display cannot use HD or when HD picks the same total
        // bitrate as normal.
        if (displaySupportsHD() && (totalBitratesHD != totalBitratesNormal)) {
            estimates[1] = (long) (totalBitratesHD * (localDashManifest.durationMs / 1000.0) / 8.0);
        }

        return Pair.create(estimates, new ArrayList<>(languages));
    }

    /**
     * Fetches the content's URL, loads its manifest with a fresh HTTP source on an I/O thread, and
     * delivers the estimates on the main thread.
     */
    public Single<Pair<Long[], List<String>>> getEstimatedDownloadSizesAndAudioLanguages(Playable playable) {
        return VideoModelFactory.createVideoModel(playable).getDownloadUrl(context)
                .observeOn(Schedulers.io())
                .map(x -> {
                    DataSource ds = new DefaultHttpDataSource.Factory().setUserAgent(Utility.getUserAgentString(context)).createDataSource();
                    Uri uri = Uri.parse((String) ((Triple) x).getFirst());
                    DashManifest localDashManifest = DashUtil.loadManifest(ds, uri);
                    Pair estimates = parseEstimatedSizesAndLanguages(localDashManifest);

                    return estimates;

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Loads a 200x200 image synchronously through Picasso on whatever thread subscribes.
     */
    private Single<Bitmap> getImage(final Playable playable) {
        return Single.fromCallable(() -> Picasso.get().load(Uri.parse(playable.getImageUrl(200, 200))).get());
    }

    /**
     * Chooses a DownloadHelper by the stream type inferred from the URI. Any type other than DASH,
     * HLS, SmoothStreaming or progressive throws IllegalStateException.
     */
    private DownloadHelper getDownloadHelper(Uri uri, RenderersFactory renderersFactory) throws UnsupportedDrmException {
        Utility.Log.d(TAG, "Getting downloadhelper " + uri);

        int contentType = Util.inferContentType(uri);

        switch (contentType) {
            case C.TYPE_DASH: {
                // DASH uses the custom manifest parser, so preparation sees the same manifest as
                // the downloader built in createDownloadManager.
                DashMediaSource.Factory dfs = new DashMediaSource.Factory(upstreamFactory);

                dfs.setManifestParser(new EVDashManifestParser());

                MediaItem dashMediaItem = new MediaItem.Builder().setUri(uri).build();
                DownloadHelper downloadHelper = new DownloadHelper(
                        dashMediaItem, dfs.createMediaSource(dashMediaItem),
                        DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS_WITHOUT_CONTEXT, DownloadHelper.getRendererCapabilities(renderersFactory));

                return downloadHelper;
            }
            case C.TYPE_HLS:
                return DownloadHelper.forMediaItem(context, new MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build(), renderersFactory, upstreamFactory);
            case C.TYPE_SS:
                return DownloadHelper.forMediaItem(context, new MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_SS).build(), renderersFactory, upstreamFactory);
            case C.TYPE_OTHER:
                return DownloadHelper.forMediaItem(context, MediaItem.fromUri(uri));
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    /**
     * A null license completes without touching the helper. Otherwise the release runs under the
     * lock when subscribed.
     */
    private Completable releaseOldLicense(OfflineLicenseHelper licenseHelper, byte[] license) {
        if (license == null) {
            return Completable.complete();
        }

        return Completable.fromAction(() -> {
            synchronized (licenseAccessLock) {
                licenseHelper.releaseLicense(license);
            }
        });
    }

    private Single<byte[]> downloadNewLicense(OfflineLicenseHelper licenseHelper, DrmInitData drmInitData) {
        // Deferred so the blocking download happens on the subscriber's thread at subscription
        // time, under the lock.
        return Single.defer(() -> {
            synchronized (licenseAccessLock) {
                return Single.just(licenseHelper.downloadLicense(new Format.Builder().setDrmInitData(drmInitData).build()));
            }
        });
    }

    // Note, this does not download the license, for that, see downloadNewLicense()
    private OfflineLicenseHelper getOfflineLicenseHelper(Entitlement entitlement) {
        // Returns null when any step fails. With an entitlement, the DRM callback first receives
        // its data through updateDrmData.
        OfflineLicenseHelper offlineLicenseHelper;

        try {
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Utility.getUserAgentString(context));
            DrmTodayMediaDrmCallback callback = new DrmTodayMediaDrmCallback(httpDataSourceFactory);

            if (entitlement != null) {
                ExoPlayerControl.updateDrmData(callback, entitlement);
            }

            final DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(callback);

            offlineLicenseHelper = new OfflineLicenseHelper(drmSessionManager, new DrmSessionEventListener.EventDispatcher());
        } catch (Exception e) {
            Utility.Log.e(TAG, "Can\'t obtain helper ", e);

            return null;
        }

        return offlineLicenseHelper;
    }

    /*
     * This downloads the manifest, analyzes if license server is needed and downloads it if necessary, downloads audio/video/subtitle tracks according to preferences.
     */
    private final class DownloadStarter implements DownloadHelper.Callback {
        /**
         * Caller's context, used to reach an activity for dialogs and popups; the manager's own
         * context is used for everything else.
         */
        private final Context uiCtx;
        private final DownloadData downloadData;
        private final DownloadHelper downloadHelper;
        private final OfflineLicenseHelper licenseHelper;
        private final String selectedAudioLanguage;

        /**
         * Best candidate found so far. Renderer, track group and track indexes identify it for a
         * SelectionOverride; -1 indexes mean none yet.
         */
        private class StreamData {
            int tgIndex = -1;
            int index = -1;
            DrmInitData drmInitData;
            int bitrate;
            int height;
            int rendererIndex;

            @Override
            public String toString() {
                return rendererIndex + " tgindex: " + tgIndex + " index: " + index + " bitrate: " + bitrate;
            }
        }

        DownloadStarter(OfflineLicenseHelper licenseHelper, DownloadHelper downloadHelper, DownloadData downloadData, Context uiCtx,
                        String selectedAudioLanguage) {
            this.downloadHelper = downloadHelper;
            this.licenseHelper = licenseHelper;
            this.downloadData = downloadData;
            this.uiCtx = uiCtx;
            this.selectedAudioLanguage = selectedAudioLanguage;

            downloadHelper.prepare(this);
        }

        /**
         * Uses the helper's current track selections and embeds the content id JSON as request
         * data.
         */
        private DownloadRequest buildDownloadRequest() {
            return downloadHelper.getDownloadRequest(
                    Util.getUtf8Bytes(gson.toJson(new ContentId(downloadData.getId()))));
        }

        /**
         * Replaces the default track choice with one video track near the chosen quality, one
         * audio track and every text group for each period. It then fetches the license when
         * needed, and sends the request or aborts.
         */
        private void downloadCurrentQuality() {
            // Created once before the period loop, so each period's search continues from the
            // previous period's pick.
            StreamData bestVideoStreamData = new StreamData();
            StreamData bestAudioStreamData = new StreamData();
            int totalTotalBitrates = 0;
            int audioBitrates = 0;
            int videoBitrates = 0;
            int textBitrates = 0;

            for (int j = 0; j < downloadHelper.getPeriodCount(); j++) {
                // Default selections are cleared so that only the overrides added below get
                // downloaded.
                downloadHelper.clearTrackSelections(j);

                final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = downloadHelper.getMappedTrackInfo(j);

                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    List<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
                    int type = mappedTrackInfo.getRendererType(i);

                    // Renderers of other types get no tracks at all.
                    if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_TEXT) {
                        continue;
                    }

                    final TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);

                    for (int tg = 0; tg < trackGroups.length; tg++) {
                        final TrackGroup trackGroup = trackGroups.get(tg);

                        Format tempFormat = trackGroup.getFormat(0);
                        int trackGroupBitrate = tempFormat.bitrate;

                        for (int track = 0; track < trackGroup.length; track++) {
                            final Format format = trackGroup.getFormat(track);

                            if (type == C.TRACK_TYPE_VIDEO) {
                                // Takes the first track, then any height within
                                // selectedDownloadQuality at least as tall as the pick, or
                                // anything not taller while the pick exceeds it. With 576 and
                                // heights 360, 576, 720, the result is 576.
                                if (deviceSupportsVideoFormat(format)) {
                                    // Select video format
                                    if (bestVideoStreamData.index == -1 ||
                                            (format.height <= selectedDownloadQuality && format.height >= bestVideoStreamData.height) ||
                                            (bestVideoStreamData.height > selectedDownloadQuality && format.height <= bestVideoStreamData.height)) {

                                        bestVideoStreamData.rendererIndex = i;
                                        bestVideoStreamData.tgIndex = tg;
                                        bestVideoStreamData.index = track;
                                        bestVideoStreamData.bitrate = format.bitrate;
                                        bestVideoStreamData.height = format.height;
                                        bestVideoStreamData.drmInitData = format.drmInitData;

                                        Utility.Log.d(TAG, "selecting video %s", bestVideoStreamData.toString());
                                    }
                                }
                            } else {
                                if (type == C.TRACK_TYPE_AUDIO) {
                                    String language = TrackModel.toHumanReadableString(context, format.language);

                                    // Keeps the supported track with the highest bitrate whose
                                    // readable language matches the requested one, or any language
                                    // when none was requested. On equal bitrates the later track
                                    // wins; if nothing matches, no audio is selected.
                                    if (deviceSupportsAudioFormat(format)) {
                                        // Select audio format
                                        if (bestAudioStreamData.index == -1 || format.bitrate >= bestAudioStreamData.bitrate) {
                                            if (selectedAudioLanguage == null || selectedAudioLanguage.equals(language)) {
                                                bestAudioStreamData.rendererIndex = i;
                                                bestAudioStreamData.tgIndex = tg;
                                                bestAudioStreamData.index = track;
                                                bestAudioStreamData.bitrate = format.bitrate;

                                                Utility.Log.d(TAG, "selecting audio %s", bestAudioStreamData.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Every text track group is downloaded using only its first track. The
                        // group's first-format bitrate counts toward the estimate.
                        if (type == C.TRACK_TYPE_TEXT) {
                            textBitrates += trackGroupBitrate;

                            Utility.Log.d(TAG, "adding to trackselector list TEXT, %d %d %d", j, i, tg);
                            overrides.add(new DefaultTrackSelector.SelectionOverride(tg, 0));
                        }
                    }

                    DefaultTrackSelector.Parameters parameters = new DefaultTrackSelector.ParametersBuilder(context).build();

                    if (!overrides.isEmpty()) {
                        downloadHelper.addTrackSelectionForSingleRenderer(j, i, parameters, overrides);
                    }
                }

                Utility.Log.d(TAG, "overrides: video: %s audio: %s", bestVideoStreamData, bestAudioStreamData);

                // Audio and video overrides are added once per period, after all renderers were
                // scanned.
                if (bestAudioStreamData.tgIndex != -1) {
                    List<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();

                    overrides.add(new DefaultTrackSelector.SelectionOverride(bestAudioStreamData.tgIndex, bestAudioStreamData.index));

                    Utility.Log.d(TAG, "adding to trackselector list AUDIO, %d %d %d %d", j, bestAudioStreamData.rendererIndex, bestAudioStreamData.tgIndex, bestAudioStreamData.index);

                    audioBitrates += bestAudioStreamData.bitrate;

                    DefaultTrackSelector.Parameters parameters = new DefaultTrackSelector.ParametersBuilder(context).build();

                    downloadHelper.addTrackSelectionForSingleRenderer(j, bestAudioStreamData.rendererIndex, parameters, overrides);
                }

                if (bestVideoStreamData.tgIndex != -1) {
                    List<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();

                    overrides.add(new DefaultTrackSelector.SelectionOverride(bestVideoStreamData.tgIndex, bestVideoStreamData.index));

                    Utility.Log.d(TAG, "adding to trackselector list VIDEO, %d %d %d %d", j, bestVideoStreamData.rendererIndex, bestVideoStreamData.tgIndex, bestVideoStreamData.index);

                    videoBitrates += bestVideoStreamData.bitrate;

                    DefaultTrackSelector.Parameters parameters = new DefaultTrackSelector.ParametersBuilder(context).build();

                    downloadHelper.addTrackSelectionForSingleRenderer(j, bestVideoStreamData.rendererIndex, parameters, overrides);
                }
            }

            totalTotalBitrates = audioBitrates + videoBitrates + textBitrates;

            // Average over periods plus a fixed 15000. For example, 4000000 in total over 2
            // periods gives 2015000.
            int averageTotalBitrates = (int) (totalTotalBitrates / (float) downloadHelper.getPeriodCount()) + 15000;
            downloadData.setBitrate(averageTotalBitrates);

            if (licenseHelper != null) {
                try {
                    // The DRM init data of the chosen video track is both stored and used to fetch
                    // the license.
                    downloadData.setDrmInitData(bestVideoStreamData.drmInitData);

                    synchronized (licenseAccessLock) {
                        byte[] license = licenseHelper.downloadLicense(new Format.Builder()
                                .setDrmInitData(bestVideoStreamData.drmInitData).build());
                        downloadData.setLicense(license);
                    }
                } catch (DrmSession.DrmSessionException e) {
                    Utility.Log.e(TAG, "Failed to get offline license", e);

                    OfflinePlayable offlinePlayable = new OfflinePlayable();
                    offlinePlayable.setContentId(downloadData.getId());

                    removePendingRequestAndNotify(offlinePlayable);
                    release();

                    // License exception - detect and alert user
                    Throwable cause = e.getCause();

                    // Three license refusal reasons get a dedicated dialog; any other license
                    // failure shows the generic entitlement error.
                    if (cause instanceof MediaDrmCallbackException && cause.getCause() instanceof LicenseException) {
                        LicenseException.Reason reason = ((LicenseException) cause.getCause()).getReason();
                        Activity activity = Utility.getActivity(uiCtx);

                        // Without a FragmentActivity behind uiCtx, no dialog or popup is shown.
                        if (!(activity instanceof FragmentActivity)) {
                            Utility.Log.e(TAG, "Activity is null or not a FragmentActivity");

                            return;
                        }

                        FragmentActivity fragmentActivity = (FragmentActivity) activity;
                        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

                        if (reason == LicenseException.Reason.DEVICE_ALREADY_REGISTERED
                                || reason == LicenseException.Reason.QUOTA_FULL
                                || reason == LicenseException.Reason.PERIOD_90_DAYS_PENDING) {
                            OfflineDialog.displayLicenseExceptionDialog(uiCtx, fragmentManager, offlinePlayable, reason);

                            return;
                        }
                    }

                    onError(PlayerError.DRM_ENTITLEMENT_ERROR, uiCtx);

                    return;
                }
            }

            // The duration stored here is later sent along with offline play positions.
            DashManifest dashManifest = (DashManifest) downloadHelper.getManifest();

            if (dashManifest != null) {
                downloadData.setDurationMs(dashManifest.durationMs);

                Utility.Log.d(TAG, "duration  " + (dashManifest.durationMs / 1000));
            }

            final DownloadRequest downloadRequest = buildDownloadRequest();

            if (downloadRequest.streamKeys.isEmpty()) {
                // No tracks were selected. Don't start the download.
                removePendingRequestAndNotify(downloadData.getId());
                release();
                return;
            }

            startDownload(downloadRequest);

            release();
        }

        private void startDownload() {
            startDownload(buildDownloadRequest());
        }

        /**
         * The DownloadRelatedData entry must exist before the service reports the download,
         * because onDownloadChanged reads it.
         */
        private void startDownload(DownloadRequest downloadRequest) {
            downloadDataMap.put(downloadData.getId(), new DownloadRelatedData(downloadData));

            DownloadService.sendAddDownload(context, PrivirelDownloadService.class, downloadRequest, true);
        }

        /**
         * A stream without periods is downloaded whole with no track selection, and the license
         * step is skipped.
         */
        @Override
        public void onPrepared(DownloadHelper helper) {
            if (helper.getPeriodCount() == 0) {
                Utility.Log.d(TAG, "No periods found. Downloading entire stream.");
                startDownload();
                downloadHelper.release();

                return;
            }

            downloadCurrentQuality();
        }

        /**
         * Preparation failed, so the pending flag is cleared and both helpers are released.
         */
        @Override
        public void onPrepareError(DownloadHelper helper, IOException e) {
            Utility.Log.e(TAG, "Failed to prepare download", e);

            removePendingRequestAndNotify(downloadData.getId());
            release();
        }

        /**
         * Releases the download helper and, if present, the license helper; every finished or
         * aborted path of downloadCurrentQuality calls it.
         */
        public void release() {
            downloadHelper.release();

            if (licenseHelper != null) {
                licenseHelper.release();
            }
        }
    }

    /**
     * Tells the backend that a download finished, using the report URL and offer id stored with
     * its DownloadData. Missing data or a missing URL is only logged.
     */
    private void reportDownload(String id, Download download) {
        final DownloadData downloadData = getDownloadData(download);

        if (downloadData == null) {
            Utility.Log.e(TAG, "Can not report download data for id: %s. Missing download data", id);

            return;
        }

        if (downloadData.getReportUrl() == null) {
            Utility.Log.e(TAG, "Can not report download data for id: %s. Missing report url", id);

            return;
        }

        final UserAccountAPI userAccountAPI = PrivirelApplication.getInstance().getUserAccountApi();
        final ReportDownloadRequest reportDownloadRequest = new ReportDownloadRequest(CredentialManager.getInstance(context).getDeviceId(),
                CredentialManager.getInstance(context).getEntertainmentCredentialsId(),
                downloadData.getOfferId());

        userAccountAPI.reportDownload(downloadData.getReportUrl(), reportDownloadRequest)
                .subscribe(() -> {
                }, e -> {
                    Utility.Log.e(TAG, "Download reporting failed", e);
                });
    }

    /**
     * In-memory companion of a stored DownloadData: the license countdown and redownload state,
     * which are not persisted here.
     */
    private static class DownloadRelatedData {
        public DownloadData downloadData;
        /**
         * Seconds of validity measured at lastLicenseUpdate; getLicenseValidity subtracts the time
         * elapsed since.
         */
        public long licenseValidityInSec;
        /**
         * Set by startReDownload; while redownloadRequest is still null, it marks the phase read
         * by isRedownloading.
         */
        public Playable redownloadPlayable;
        /**
         * Request with the refreshed URI, kept until onDownloadRemoved re-adds it.
         */
        public DownloadRequest redownloadRequest;

        DownloadRelatedData(DownloadData downloadData) {
            this.downloadData = downloadData;
        }
    }

    /**
     * Central state handler. It clears the pending flag, skips untracked removals, runs the
     * redownload path on failure, records the download and its data, and then either finalises a
     * completed download or notifies listeners and polls progress.
     */
    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        Utility.Log.d(TAG, "download.state " + download.state);

        final ContentId contentId = getContentId(download);

        if (contentId != null) {
            // Any state change ends the pending phase started by an add, remove or redownload.
            removePendingRequestAndNotify(contentId.id);
        }

        // Removals of content without loaded data, and downloads dropped by loadDownloads, are
        // ignored.
        if ((download.state == Download.STATE_REMOVING && !downloadDataMap.containsKey(contentId.id)) || download.stopReason == STOP_REASON_NO_DOWNLOAD_DATA) {
            return;
        }

        // A failed download with a pending redownload gets a fresh URL and is removed;
        // onDownloadRemoved then adds it again.
        if (downloadDataMap.get(contentId.id).redownloadPlayable != null && download.state == Download.STATE_FAILED) {
            getDownloadUrlAndEntitlementAndUsageStats(downloadDataMap.get(contentId.id).redownloadPlayable)
                    .subscribe((u) -> {
                        DownloadRequest dr = download.request;
                        // The URI field of the existing request is replaced by reflection, keeping
                        // its id, stream keys and content id data.
                        Field field = DownloadRequest.class.getDeclaredField("uri");
                        Uri uri = Uri.parse(u.getFirst());

                        // Removing with STOP_REASON_REDOWNLOAD makes onDownloadRemoved re-add the
                        // download instead of deleting its data.
                        downloadManager.removeDownload(download.request.id);
                        downloadManager.setStopReason(download.request.id, STOP_REASON_REDOWNLOAD);

                        field.setAccessible(true);
                        field.set(dr, uri);

                        downloadDataMap.get(getContentId(download).id).redownloadRequest = dr;
                    }, throwable -> {
                        Utility.Log.e(TAG, "startReDownload, something failed ", throwable);
                    });

            return;
        }

        downloads.put(contentId.id, download);

        // Stores the row only if it is new. A constraint failure just means it already exists.
        downloadDataDatabase.getDownloadDataDao().addDownloadDataIfNotExists(downloadDataMap.get(contentId.id).downloadData)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, throwable -> {
                    if (throwable instanceof SQLiteConstraintException) {
                        Utility.Log.d(TAG, "DownloadData already in database");
                    } else {
                        Utility.Log.e(TAG, "Error when inserting DownloadData into database", throwable);
                    }
                });

        // A completed download gets its license validity, and the backend is told it finished.
        if (download.state == Download.STATE_COMPLETED) {
            updateLicenseValidity(download)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(validity -> {
                        Utility.Log.d(TAG, "onDownloadChanged, setting licenseValidity %d", validity);

                        long licenseTimeDiff = (SystemClock.elapsedRealtime() - lastLicenseUpdate) / 1000;

                        // Stored as validity plus the time since lastLicenseUpdate, so
                        // getLicenseValidity returns exactly the validity now. For example, 3600
                        // with 100 s elapsed stores 3700, and 3700 - 100 = 3600.
                        getDownloadRelatedData(download).licenseValidityInSec = validity + licenseTimeDiff;

                        notifyListenersOnDownloadChanged(download);
                    }, throwable -> {
                        Utility.Log.e(TAG, "onDownloadChanged, error in obtaining license validity", throwable);
                    });

            reportDownload(contentId.id, download);
        } else {
            notifyListenersOnDownloadChanged(download);

            switch (download.state) {
                case Download.STATE_DOWNLOADING:
                    // removeCallbacks first keeps a single polling loop running.
                    mHandler.removeCallbacks(downloadProgressUpdateRunnable);
                    mHandler.post(downloadProgressUpdateRunnable);
                    break;
                case Download.STATE_FAILED:
                    Utility.Log.e(TAG, "Download failed, available space: %d", getAvailableSpaceInMb());
                    break;
            }
        }
    }

    /**
     * Handles a finished removal, either re-adding a download that is being redownloaded or
     * deleting all trace of the content.
     */
    @Override
    public void onDownloadRemoved(DownloadManager downloadManager,
                                  Download download) {
        final ContentId contentId = getContentId(download);
        Utility.Log.d(TAG, "onDownloadRemoved %d", download.stopReason);

        if ((download.state == Download.STATE_REMOVING && !downloadDataMap.containsKey(contentId.id)) ||
                download.stopReason == STOP_REASON_NO_DOWNLOAD_DATA) {
            Utility.Log.d(TAG, "no need to remove");

            return;
        }

        // Re-adds the refreshed request and clears both markers, keeping the data and the maps.
        if (download.stopReason == STOP_REASON_REDOWNLOAD) {
            Utility.Log.d(TAG, "onDownloadRemoved initiating redownload", download.stopReason);
            DownloadService.sendAddDownload(context, PrivirelDownloadService.class,
                    downloadDataMap.get(contentId.id).redownloadRequest, false);
            downloadDataMap.get(contentId.id).redownloadPlayable = null;
            downloadDataMap.get(contentId.id).redownloadRequest = null;

            return;
        }

        // Otherwise the download is gone for good, so memory, the database row and listeners are
        // updated.
        downloads.remove(contentId.id);
        downloadDataMap.remove(contentId.id);

        downloadDataDatabase.getDownloadDataDao().removeDownloadDataById(contentId.id)
                .subscribeOn(Schedulers.io())
                .subscribe();

        mainThreadHandler.post(() -> listeners.stream().forEach(l -> l.onDownloadRemoved(download)));
    }

    /**
     * Renews the offline license of a downloaded DRM item. The guards require an available
     * download, no pending request, stored data with DRM init data, and a URL.
     */
    public void updateLicense(Playable playable, Context context) {
        Utility.Log.d(TAG, "Updating license for " + playable.getContentName());

        if (!isAvailable(playable) || isRequestPending(playable)) {
            return;
        }

        DownloadData dd = getDownloadData(playable);

        if (dd == null) {
            Utility.Log.e(TAG, "Cannot update license for id=" + playable.getContentId() + ", downloadData is null");

            return;
        }

        if (dd.getDrmInitData() == null) {
            // No DRM media stream detected in manifest
            return;
        }

        final String url = dd.getUrl();

        if (url == null) {
            Utility.Log.e(TAG, "Cannot update license for id=" + playable.getContentId() + ", url is null");

            return;
        }

        checkIntegrity(() -> {
                    Utility.Log.d(TAG, "Device integrity ok on license update");
                    // Fetches a new entitlement, then builds a helper with it; the pending flag is
                    // set on subscription and cleared when the chain ends.
                    getNewEntitlement(url)
                            .doOnSubscribe((x) -> setRequestPending(playable))
                            .doOnError(e -> {
                                Utility.Log.e(TAG, "failed to get new entitlement", e);
                                FirebaseCrashlytics.getInstance().recordException(e);

                                licenseRenewalError(context);
                            })
                            .subscribeOn(Schedulers.io())
                            .flatMap(entitlement -> {
                                OfflineLicenseHelper offlineLicenseHelper = getOfflineLicenseHelper(entitlement);

                                // The new license is fetched before the old one is released, so a
                                // failed fetch leaves the stored license in place; a failed
                                // release is only logged.
                                return downloadNewLicense(offlineLicenseHelper, dd.getDrmInitData())
                                        .doOnError((e) -> {
                                            Utility.Log.e(TAG, "failed to download new license", e);
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                            licenseRenewalError(context);
                                            offlineLicenseHelper.release();
                                        })
                                        .flatMap(newLicense -> releaseOldLicense(offlineLicenseHelper, dd.getLicense())
                                                .doOnError(e -> Utility.Log.e(TAG, "failed to release old license", e))
                                                .onErrorComplete()
                                                .andThen(Single.just(newLicense))
                                        )
                                        .map(newLicense -> {
                                            final Pair<Long, Long> expiryTime;

                                            synchronized (licenseAccessLock) {
                                                // Reads the remaining duration of the new license,
                                                // under the lock, for the success log.
                                                expiryTime = offlineLicenseHelper.getLicenseDurationRemainingSec(newLicense);
                                            }

                                            return Pair.create(newLicense, expiryTime);
                                        })
                                        .doAfterTerminate(offlineLicenseHelper::release);
                            })
                            .doOnTerminate(() -> removePendingRequestAndNotify(playable))
                            .subscribe(license -> {
                                Utility.Log.d(TAG, "old license: " + bytesToString(dd.getLicense()) + " new license: " + bytesToString(license.first));
                                // Persists the new license and forces a license time reload
                                // through the private updateLicense.
                                updateLicense(playable, license.first,
                                        () -> Utility.Log.d(TAG, "license duration: " + license.second + " updateSuccessful: " + true),
                                        () -> Utility.Log.d(TAG, "license duration: " + license.second + " updateSuccessful: " + false));
                            }, e -> {
                                Utility.Log.e(TAG, "License update failed", e);
                            });
                },
                () -> {
                    Utility.Log.e(TAG, "Device integrity failure: clock on license update");
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Device integrity failure: clock on license update"));
                    onError(PlayerError.DRM_CLOCK_ERROR, context);
                },
                () -> {
                    Utility.Log.e(TAG, "Device integrity failure on license update");
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Device integrity failure on license update"));
                    onError(PlayerError.DRM_INTEGRITY_ERROR, context);
                },
                (throwable) -> {
                    Utility.Log.e(TAG, "updateLicense: unexpected error: in integrity check" + throwable);
                });
    }

    /**
     * Shows the renewal failure popup on uiThreadHandler; called from both the entitlement and the
     * license download errors.
     */
    private void licenseRenewalError(Context context) {
        uiThreadHandler.post(() -> {
            ErrorPopup ep = new ErrorPopup(context, R.string.error_popup_licence_renewal_failed_title,
                    R.string.error_popup_try_again_later_or_redownload, R.drawable.ic_error, null);

            ep.show();
        });
    }

    /**
     * Emits the smaller of the remaining license and playback durations in seconds from a
     * throwaway helper, e.g. (86400, 3600) gives 3600. It emits 0 when no key is stored or the
     * query fails.
     */
    private Single<Long> updateLicenseValidity(Download download) {
        return Single.create(emitter -> {
            Pair<Long, Long> licenseDuration = null;
            Long validity;
            DownloadData dd = getDownloadData(download);
            byte[] licenseKey = dd == null ? null : dd.getLicense();

            if (licenseKey == null) {
                Utility.Log.d(TAG, "updateLicenseValidity: license key null");
                FirebaseCrashlytics.getInstance().recordException(new Exception("updateLicenseValidity: license key null"));
                emitter.onSuccess(0L);

                return;
            }

            try {
                final DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent(Utility.getUserAgentString(context));
                final DrmTodayMediaDrmCallback callback = new DrmTodayMediaDrmCallback(
                        httpDataSourceFactory);

                final DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .build(callback);

                final OfflineLicenseHelper helper =
                        new OfflineLicenseHelper(drmSessionManager, new DrmSessionEventListener.EventDispatcher());

                synchronized (licenseAccessLock) {
                    licenseDuration = helper.getLicenseDurationRemainingSec(licenseKey);
                }

                helper.release();
            } catch (Exception e) {
                Utility.Log.e(TAG, "Can\'t obtain license duration ", e);
                Utility.Log.d(TAG, "license: " + bytesToString(licenseKey));
            }

            if (licenseDuration != null) {
                Utility.Log.d(TAG, "updateLicenseValidity: license duration %d %d", licenseDuration.first, licenseDuration.second);

                if (licenseDuration.first == 0 || licenseDuration.second == 0) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("updateLicenseValidity: license duration 0"));
                }

                validity = Math.min(licenseDuration.first, licenseDuration.second);
            } else {
                validity = 0L;

                Utility.Log.d(TAG, "updateLicenseValidity: license duration null");
                FirebaseCrashlytics.getInstance().recordException(new Exception("updateLicenseValidity: license duration null"));
            }

            emitter.onSuccess(validity);
        });
    }

    /**
     * Sets the position and its update time on the stored data and persists it; content without
     * loaded data is ignored.
     */
    public void updatePlayPosition(Playable playable, int positionMs, long updated) {
        final DownloadData dd = getDownloadData(playable);

        if (dd == null) {
            return;
        }

        dd.setPlayPositionMs(positionMs);
        dd.setPlayPositionUpdateTime(updated);

        updateDownloadData(dd,
                () -> Utility.Log.d(TAG, "Updated play position for content id: " + dd.getId()),
                () -> Utility.Log.e(TAG, "Failed to update play position for content id: " + dd.getId()));
    }

    /**
     * Requests a fresh download URL for the stored URL, describing this app version, device and
     * the DRM schemes supported for download, and keeps only its entitlement.
     */
    private Single<Entitlement> getNewEntitlement(String url) {
        DownloadLinkRequest downloadLinkRequest = new DownloadLinkRequest(Utility.getAppVersionString(context),
                CredentialManager.getInstance(context).getDeviceId(),
                Utility.getDeviceName(),
                Utility.getPlatform(),
                PlayerUtility.getSupportedDrmSchemesForDownload());

        return PrivirelApplication.getInstance().getWatchableApi().buildVideoDownloadUrl(url, downloadLinkRequest)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .map(VideoDownloadUrl::getEntitlement);
    }

    /**
     * Holder that carries everything startDownload gathers into onResult.
     */
    private final static class Result {
        Bitmap image;
        Integer bookmark;
        Long bookmarkUpdated;
        String url;
        Playable playable;
        Entitlement entitlement;
        UsageStats usageStats;
    }
}
