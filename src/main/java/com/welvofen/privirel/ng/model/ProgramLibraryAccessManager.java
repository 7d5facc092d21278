package com.welvofen.privirel.ng.model;

import android.os.SystemClock;

import androidx.collection.LongSparseArray;

import com.welvofen.privirel.ng.Constants;
import com.welvofen.privirel.ng.model.MetaFactory.MetaProgramLibrary;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.restapi.RestAPI;

/**
 * The ProgramLibraryAccessManager class provide functions for checking and updating a library access info.
 */
public class ProgramLibraryAccessManager {

    private static final String TAG = ProgramLibraryAccessManager.class.getSimpleName();

    /**
     * LibraryAccess class contain library service level and access status.
     */
    public class LibraryAccess {
        public boolean hasAccess;
        public String serviceLevel;
        public LibraryAccess(boolean hasAccess, String serviceLevel) {
            this.hasAccess = hasAccess;
            this.serviceLevel = serviceLevel;
        }
    }

    /**
     * Keyed by library category id, which is what checkAccess looks up; rebuilt from scratch on
     * every server update, so only entries from the latest response exist.
     */
    private LongSparseArray accessData = new LongSparseArray(); // Service category id ->library access object.
    /**
     * Elapsed-realtime millis of the last started server fetch; 0 means "never", which lets the
     * next updateAccessInfoFromServer call go to the server at once.
     */
    private long lastAccessUpdate;
    private boolean hasDevices;
    private List supportedProgramLibraries;

    public class ProgramLibraryAccessChangedEvent {
        ProgramLibraryAccessChangedEvent() {
        }
    }

    // Category id that represents libraries that us allowed to given categories regardless of api response, leave empty if none
    private static final long FREE_ACCESS_LIBRARY_CATEGORY_IDS[] = new long[] {  };

    /**
     * ProgramLibraryAccessManager constructor initializes supported products and registers itself to event bus.
     */
    public ProgramLibraryAccessManager() {
        // Library list must exist before registering, since a config event could otherwise iterate
        // a null list.
        updateProgramLibraryProducts();
        EventBus.getDefault().register(this);
    }

    private void clearAccessData() {
        lastAccessUpdate = 0;
        accessData.clear();
    }

    private String getSubscribedLibrariesString() {
        List<MetaProgramLibrary> libs = getSubscribedLibraries();
        StringBuilder builder = new StringBuilder();
        for (MetaProgramLibrary pl : libs) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(pl.svodServiceId);
        }
        // The joined service id list is cut to 36 characters to fit the analytics user property
        // value, e.g. a 40 character list loses its last 4 characters, possibly mid-id.
        if (builder.length() > 36) {
            return builder.substring(0, 36);
        } else {
            return builder.toString();
        }
    }

    private void setPlayAccess(boolean value) {
        for (Object o : supportedProgramLibraries) {
            MetaProgramLibrary pl = (MetaProgramLibrary) o;
            // Only the first library with this product id is toggled; the same id is checked in
            // hasPlayAccess.
            if (pl.svodProductId == 9223372036854775804L) {
                pl.enabled = value;
                break;
            }
        }
    }

    /**
     * Replaces the list with fresh metadata objects, so any enabled flag set earlier is lost;
     * callers restore it with setPlayAccess afterwards.
     */
    private void updateProgramLibraryProducts() {
        supportedProgramLibraries = new ArrayList<>();
        for (long categoryId : Constants.SUBS_LIB_SUPPORTED_SUBTREE_IDS) {
            MetaProgramLibrary metaProgramLibrary = MetaFactory.categoryIdToProgramLibraryMetaData(categoryId);
            if (metaProgramLibrary != null) {
                supportedProgramLibraries.add(metaProgramLibrary);
            }
        }
        updateLibraryAnalytics();
    }

    /**
     * Checks if the user has access to a given library category id.
     * @param libraryCategoryId Library's category id.
     * @return - true if the user has access to the library.
     *         - false if the user does not have access to the library.
     */
    public boolean checkAccess(long libraryCategoryId) {
        boolean accessAllowed = false;
        // Check if we are using "free access to library"
        for (long id : FREE_ACCESS_LIBRARY_CATEGORY_IDS) {
            if (id == libraryCategoryId) {
                return true;
            }
        }

        // Check if the user has access to library
        LibraryAccess libraryAccess = (LibraryAccess) accessData.get(libraryCategoryId);
        // A missing entry counts as no access, so everything is denied until the first server
        // response arrives.
        if (libraryAccess != null && libraryAccess.hasAccess) {
            accessAllowed = true;
        }

        return accessAllowed;
    }

    /**
     * Removes the saved data.
     */
    public void clearData() {
        hasDevices = false;
        setPlayAccess(false);
        clearAccessData();
    }

    /**
     * Get metadata information (ProgramLibrary) about the libraries that the user is subscribed to.
     * @return A list containing information about the libraries the user subscribes to.
     */
    public List getSubscribedLibraries() {
        List libraries = new ArrayList();
        for (Object o : supportedProgramLibraries) {
            MetaProgramLibrary pl = (MetaProgramLibrary) o;
            // Access is decided per category id, so two supported libraries sharing a category are
            // both included or both left out.
            if (checkAccess(pl.svodCategoryId)) {
                libraries.add(pl);
            }
        }
        return libraries;
    }

    /**
     * Checks if the user has access to Play service.
     * @return - true if the user has access to Play.
     *         - false if the user does not have access to Play.
     */
    public boolean hasPlayAccess() {
        for (Object o : supportedProgramLibraries) {
            MetaProgramLibrary pl = (MetaProgramLibrary) o;
            if (pl.svodProductId == 9223372036854775804L && pl.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listens configuration change events and updates library lists.
     * @param event Triggered event.
     */
    @Subscribe(priority = 50)
    public void onRemoteConfigChanged(RemoteConfig.RemoteConfigChangedEvent event) {
        updateProgramLibraryProducts();
        // Reapplies the remembered device state, because the rebuilt library list starts with
        // fresh objects.
        setPlayAccess(hasDevices);
        EventBus.getDefault().post(new ProgramLibraryAccessChangedEvent());
    }

    /**
     * Get account information from REST API v2.
     * @param result      Function that is called when the method ends.
     */
    public void updateAccessInfoFromServer(final Consumer<Boolean> result) {
        final PrivirelApplication app = PrivirelApplication.getInstance();
        // Update account info at most every 15 minutes, and only if we have authenticator and authentication must be on.
        if (SystemClock.elapsedRealtime() > lastAccessUpdate + 900000L &&
                app.getAuthenticator() != null && app.getAuthenticator().isAuthenticated()) {
            // The timestamp is set before the request finishes; a failed request resets it so
            // the next call can retry.
            lastAccessUpdate = SystemClock.elapsedRealtime();
            EnumSet categories = EnumSet.of(RestAPI.AccountInfoCategory.Services, RestAPI.AccountInfoCategory.Devices);
            app.getRestAPI().getAccountV2Information(categories)
                    .subscribe(
                            information -> {
                                updateAccessInfoFromServer((AccountInformation) information, result, throwable -> {
                                    if (result != null) {
                                        result.accept(false);
                                    }
                                });
                                app.initAnalytics();
                    }, t -> {
                        lastAccessUpdate = 0;
                        if (result != null) {
                            result.accept(false);
                        }
                    });
        } else if (result != null) {
            try {
                // The throttled path reports true as if the cached data were current.
                result.accept(true);
            } catch (Throwable e) { }
        }

    }

    /**
     * Receives account information and initializes library access data.
     * @param information Changed account information.
     * @param result      Function containing the result of the operation.
     * @param error       Handles the errors.
     */
    public void updateAccessInfoFromServer(final AccountInformation information, final Consumer<Boolean> result, final Consumer<Throwable> error) {
        // Old entries are dropped first, so a null or service-less response leaves the user with
        // no library access.
        clearAccessData();

        // On null information the error callback runs and then result still receives true further
        // below, so callers can get both false and true.
        if (information == null && error != null) {
            try {
                error.accept(new Throwable());
            } catch (Throwable e) { }
        }

        if (information != null && information.getServices() != null) {
            // Play access follows whether the account lists any devices, not a service entry.
            hasDevices = !Utility.isEmpty(information.getDevices());
            setPlayAccess(hasDevices);
            for (AccountInformation.RestService service : information.getServices()) {
                MetaProgramLibrary pl = MetaFactory.serviceIdToProgramLibraryMetaData(service.type);
                if (pl != null) {
                    // Services whose type has no known library metadata are ignored.
                    accessData.append(pl.svodCategoryId, new LibraryAccess(true, service.level));
                }
            }
        }
        try {
            // result is not null-checked here, unlike in the other overload; a null callback
            // throws, is swallowed, and the event is still posted.
            result.accept(true);
        } catch (Throwable e) {
        }
        EventBus.getDefault().post(new ProgramLibraryAccessChangedEvent());
    }

    /**
     * Updates library service level analytics.
     */
    public void updateLibraryAnalytics() {
        boolean usesLibrary = usesSomeProgramLibrary();
        boolean subscribedHBO = checkAccess(426);
        Utility.Log.v(TAG, "updateLibraryAnalytics: svod_library: %b, hbo_subscribed: %b", usesLibrary, subscribedHBO );

        PrivirelApplication app = PrivirelApplication.getInstance();
        app.getFirebaseAnalytics().setUserProperty("subscribed_services", getSubscribedLibrariesString());
    }

    /**
     * Check if the user has access to any ProgramLibrary.
     * @return - true if the user has access to ProgramLibrary.
     *         - false if the user does not have access to ProgramLibrary.
     */
    public boolean usesSomeProgramLibrary() {
        return accessData.size() > 0;
    }
}
