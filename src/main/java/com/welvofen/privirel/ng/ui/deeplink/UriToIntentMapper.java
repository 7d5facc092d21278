/*
 * Routes incoming link URIs either to app screens or to side effects such as payment and
 * identification callbacks. checkUriType, called directly or through dispatchIntent, picks one of
 * three paths: links in the app's own scheme go to dispatchDeepLink, links whose authority is the
 * fixed partner domain are passed to ExternalAppUtil, and links that
 * LinkDispatcherActivity.isElisaLink accepts open in the browser when retry is set. For app-scheme
 * links, the URI host names a section and the URI path carries ids. tryDispatchAppLink turns these
 * into one intent or a back stack of intents and starts them from the stored context. Sections
 * handled by callbacks or asynchronous loads start nothing there, so dispatchDeepLink may fall
 * back to a WebView when the constructor flag is set.
 */
package com.welvofen.privirel.ng.ui.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.TunnistusSession;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.partner.ExternalAppUtil;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import privirel.model.Utility;
import privirel.ng.mediamorph.CartManager;

/**
 * Translates incoming URIs to appropriate intents so every link to refer to specific Activity
 * in the application.
 */
public class UriToIntentMapper {
    private static final String TAG = UriToIntentMapper.class.getCanonicalName();

    /**
     * When true, app-scheme links that tryDispatchAppLink does not start are opened in a WebView
     * by dispatchDeepLink instead of being dropped.
     */
    private boolean openInBrowserIfNotRecognized;
    /**
     * Used to build every intent and to start activities; when it is an Activity, its own
     * launching intent also supplies the deep-link info extras.
     */
    private Context context;

    public UriToIntentMapper(Context context, boolean openInBrowserIfNotRecognized) {
        this.context = context;
        this.openInBrowserIfNotRecognized = openInBrowserIfNotRecognized;
    }

    /**
     * Callers pass the URI host as scheme and the URI path as host, so a link like <app
     * scheme>://tallenteet/kansio/42 arrives as scheme "tallenteet" and host "/kansio/42". Returns
     * true only when startActivities was called; null arguments and sections that leave both
     * intent variables null return false.
     */
    private boolean tryDispatchAppLink(String scheme, String host, Uri uri) {
        if (scheme == null || host == null) {
            return false;
        }

        Intent intent = null;
        Intent[] intentExtOverride = null;

        // Lowercasing makes the section match case-insensitive, so "HOME" and "Home" both reach
        // the home case; after that the match is exact.
        switch (scheme.toLowerCase()) {
            case "sport":
                intent = handleSportLink(host);
                break;
            case "elokuvat":
                intent = handleWatchableLink(host, uri.getQueryParameter("uiContext"));
                break;
            case "vuokraamo":
                intent = handleRentalLink();
                break;
            case "ruutu":
                intent = handleRuutuLink();
                break;
            // These two keywords share the "elokuvat" handler; uiContext is null when the query
            // parameter is absent.
            case "sarjat":
            case "watchable":
                intent = handleWatchableLink(host, uri.getQueryParameter("uiContext"));
                break;

            case "home":
                intent = IntentHelper.newHomeIntent(context);
                break;
            case "tallenteet":
                intent = handleRecordingLink(host);
                break;
            case "tallennusapuri":
                intent = IntentHelper.newRecordingWizardIntent(context);
                break;
            case "tallennetuimmat":
                intent = IntentHelper.newRecordingWizardIntentSkipIntro(context);
                break;
            case "news":
                intent = IntentHelper.newBulletinsIntent(context, host);
                break;
            case "live":
                intent = IntentHelper.newLiveIntent(context, host);
                break;
            case "ladatut":
                intent = handleDownloadsIntent();
                break;
            case "event":
                intent = handleWatchableEventLink(host);
                break;

            case "ohjelmakirjastot":
                intent = handleProgramLibraryLink(host);
                break;
            case "ohjelmaopas":
                intent = handleEPGLink(host);
                break;
            case "viaplay":
                intent = handleEvvLink();
                break;

            case "aktivoi":
                intent = IntentHelper.newActivationActivityIntent(context);
                break;
            case "rekisteroidy":
                intent = IntentHelper.newRegistrationIntent(context, true);
                break;
            case "ext-login":
                String returnUrl = uri.getQueryParameter("return_url");
                String partner = uri.getQueryParameter("partner");
                // Builds a two-entry back stack with home below partner login, so leaving the
                // login screen returns home; return_url and partner are null when absent from the
                // query.
                intentExtOverride = TaskStackBuilder.create(context)
                        .addNextIntent(IntentHelper.newHomeIntent(context))
                        .addNextIntent(IntentHelper.newPartnerLoginIntent(context, returnUrl, partner))
                        .getIntents();
                break;

            case "payment-return":
                // The payment, identification and debug cases act through callbacks and set no
                // intent, so the method returns false for them.
                handlePaymentResultsLink(uri);
                break;

            case "identification-return":
                handleTunnistusResultLink(uri);
                break;

            case "debug":
                handleDebugLink(uri);
                break;

            default:
                // Unknown keywords also leave both variables null and end in a false result.
                Utility.Log.d(TAG, "mapAppLink unknown URI: " + scheme);
                break;
        }

        // Wrapping a single intent lets one startActivities call serve both the single-intent case
        // and the ext-login back stack.
        if (intentExtOverride == null && intent != null) {
            intentExtOverride = new Intent[]{intent};
        }

        if (intentExtOverride != null && intentExtOverride.length > 0) {
           // Points intent at the last array element, the activity that ends up on top; because it
           // is the array element itself, the extras added below reach the intent that is started,
           // while lower stack entries get none.
           intent = intentExtOverride[intentExtOverride.length - 1];
        }

        // Extras are added only when the context is an Activity; title and text come from that
        // Activity's launching intent and may be null, and deep_link_activated marks the target as
        // opened from a link.
        if (intent != null && context instanceof Activity) {
            intent.putExtra("deep_link_activated", true);
            Activity origin = (Activity) context;
            String title = origin.getIntent().getStringExtra("deep_link_info_title");
            String text = origin.getIntent().getStringExtra("deep_link_info_text");
            intent.putExtra("deep_link_info_title", title);
            intent.putExtra("deep_link_info_text", text);
        }

        if (intentExtOverride != null) {
            context.startActivities(intentExtOverride);
            return true;
        }
        return false;
    }

    private Intent handleDownloadsIntent() {
        return IntentHelper.newDownloadsIntent(context);
    }

    /**
     * A path such as "/987" splits into ["", "987"], so the event id is at index 1. The event is
     * fetched and its details open on the main thread once a non-null result arrives. Any
     * non-empty path other than "/" returns null, so nothing is started synchronously; an empty
     * path or "/" falls back to the rental intent.
     */
    private Intent handleWatchableEventLink(String host) {
        if (!TextUtils.isEmpty(host) && !host.equals("/")) {
            String[] components = host.split("/");
            if (components.length > 1) {
                String sEventId = components[1];
                if (!TextUtils.isEmpty(sEventId)) {
                    PrivirelApplication.getInstance()
                            .getWatchableApi()
                            .getEventTitle(sEventId)
                            .observeOn(AndroidSchedulers.mainThread())
                            // TODO: add error handling
                            .subscribe(watchableEvent -> {
                                if (watchableEvent != null) {
                                    WatchableUtil.openWatchableDetails(watchableEvent, null, context, null);
                                }
                            }, errr -> {
                            });
                }
            }
            return null;
        } else {
            // could not figure out what to open, just open rental home
            return IntentHelper.newRentalIntent(context);
        }
    }

    /**
     * Works like the event handler: "/123" gives title id "123", which is fetched with the given
     * uiContext and opened on the main thread. Non-empty paths return null, and an empty path or
     * "/" yields the rental intent.
     */
    private Intent handleWatchableLink(String host, String uiContext) {
        if (!TextUtils.isEmpty(host) && !host.equals("/")) {
            String[] components = host.split("/");
            if (components.length > 1) {
                String titleId = components[1];
                if (!TextUtils.isEmpty(titleId)) {
                    PrivirelApplication.getInstance()
                            .getWatchableApi()
                            .getTitle(titleId, uiContext)
                            .observeOn(AndroidSchedulers.mainThread())
                            // TODO: add error handling
                            .subscribe(watchable -> {
                                if (watchable != null) {
                                    WatchableUtil.openWatchableDetails(watchable, null, context, null);
                                }
                            }, errr -> {
                            });
                }
            }
            return null;
        } else {
            // could not figure out what to open, just open rental home
            return IntentHelper.newRentalIntent(context);
        }
    }

    private Intent handleRentalLink() {
        return IntentHelper.newRentalIntent(context);
    }

    private Intent handleRuutuLink() {
        return IntentHelper.newRuutuIntent(context);
    }

    /**
     * Needs three components, with the game id at index 2: "/x/555" splits into ["", "x", "555"]
     * and fetches event "555". A one-segment path such as "/555" gives only two components and
     * returns null with nothing opened. An empty path or "/" returns the sport intent.
     */
    @Nullable
    private Intent handleSportLink(String host) {
        if (!TextUtils.isEmpty(host) && !host.equals("/")) {
            String[] components = host.split("/");
            if (components.length > 2) {
                String gameId = components[2];
                if (!TextUtils.isEmpty(gameId)) {
                    PrivirelApplication.getInstance()
                            .getWatchableApi()
                            .getEventTitle(gameId)
                            .observeOn(AndroidSchedulers.mainThread())
                            // TODO: add error handling
                            .subscribe(watchableEvent -> {
                                if (watchableEvent != null) {
                                    WatchableUtil.openWatchableDetails(watchableEvent, null, context, null);
                                }
                            }, errr -> {
                            });

                }
            }
            // match page, if any, is opened asynchronously
            return null;
        }
        return IntentHelper.newSportIntent(context);
    }

    /**
     * Logs the Firebase messaging token only when the path is exactly "/log/ids" and query
     * parameter x equals the fixed value; any other debug link does nothing. getToken completes
     * asynchronously, and a failed task is logged with its exception instead of being read.
     */
    private void handleDebugLink(@NonNull Uri uri) {
        String path = uri.getPath();
        String query = uri.getQueryParameter("x");
        if ("/log/ids".equals(path) && "sacherkakku".equals(query)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.e(TAG, "Could not get firebase token", task.getException());
                                return;
                            }
                            String token = task.getResult();
                            Log.i(TAG, "Firebase token: " + token);
                        }
                    });
        }
    }

    /**
     * Passes the four query parameters, each null when absent, to the shared TunnistusSession; no
     * intent is produced here.
     */
    private void handleTunnistusResultLink(@NonNull Uri uri) {
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        String error = uri.getQueryParameter("error");
        String errorDescription = uri.getQueryParameter("error_description");
        TunnistusSession.getSession().onResponse(code, state, error, errorDescription);
    }

    /**
     * Paths are compared exactly, so "/success/" or an unknown path triggers no redirect; only the
     * success redirect receives the context.
     */
    private void handlePaymentResultsLink(@NonNull Uri uri) {
        CartManager cm = PrivirelApplication.getInstance().getCartManager();
        final String path = uri.getPath();
        if ("/success".equals(path)) {
            cm.redirectPurchaseSuccess(context);
        }else if ("/cancel".equals(path)) {
            cm.redirectPurchaseCancelled();
        }else if ("/error".equals(path)) {
            cm.redirectPurchaseError();
        }
    }

    private Intent handleEvvLink() {
        return IntentHelper.newEVVIntent(context);
    }

    /**
     * "/5" yields library 5 with -1L as the second argument. Unlike the other handlers, an empty
     * path or "/" also returns null.
     */
    @Nullable
    private Intent handleProgramLibraryLink(String host) {
        if (!TextUtils.isEmpty(host) && !host.equals("/")) {
            // there is specific operator, try to open it
            String [] components = host.split("/");
            if (components.length > 1) {
                String sProgramLibraryId = components[1];
                try {
                    // parseInt throws for non-numeric text or values outside int range, such as
                    // "abc", and the catch turns that into a null result.
                    int libraryId = Integer.parseInt(sProgramLibraryId);
                    return IntentHelper.newProgramLibraryIntent(context, libraryId, -1L);
                } catch (Exception e) {
                    // ignore, host incorrect
                }
            }
        }
        return null;
    }

    /**
     * "/ohjelma/77" opens program details for 77 and "/kanava/12" opens the EPG on channel 12. A
     * non-numeric channel such as "/kanava/x" still opens the EPG with a null channel, while an
     * unparsable program id, a one-segment path or an unknown target returns null. An empty path
     * or "/" opens the plain EPG view.
     */
    @Nullable
    private Intent handleEPGLink(String host) {
        if (!TextUtils.isEmpty(host) && !host.equals("/")) {
            // there is specific operator, try to open it
            String [] components = host.split("/");
            if (components.length > 2) {
                // index #0 is empty, as host value is "/ohjelma/<..>"
                String target = components[1];
                String id = components[2];
                if (target.equals("ohjelma")) {
                    try {
                        long eventId = Long.parseLong(id);
                        return IntentHelper.newProgramDetailsIntent(context, eventId);
                    } catch (Exception e) {
                        // ignore, host incorrect
                    }
                } else if (target.equals("kanava")) {
                    Integer chExternalId = null;
                    try {
                        chExternalId = Integer.parseInt(id);
                    } catch (Exception e) {
                        chExternalId = null;
                    }
                    return IntentHelper.newEPGViewIntent(context, chExternalId);
                }
            } else {
                return null;
            }
        } else {
            // no operator specified, just start EPGView as is
            return IntentHelper.newEPGViewIntent(context, null);
        }
        return null;
    }

    /**
     * "/uusimmat" and "/poistuvat" map to the fixed folder ids -2 and -5, "/kansio/42" opens
     * folder 42, and a bare number such as "/123" opens program details for 123. "/kansio" alone
     * has two components, so it reaches the numeric branch, fails to parse and returns null. An
     * empty path or "/" opens the default recordings view.
     */
    @Nullable
    private Intent handleRecordingLink(String host) {
        if (!TextUtils.isEmpty(host) && !host.equals("/")) {
            // there is specific operator, try to open it
            String [] components = host.split("/");
            if (components.length > 1) {
                // index #0 is empty, as host value is "/..."
                String operation = components[1];
                if (operation.equals("uusimmat")) {
                    // special folder id for the newest recordings
                    return IntentHelper.newRecordingsViewIntent(context, -2L);
                } else if (operation.equals("poistuvat")) {
                    // special folder id for recordings about to expire
                    return IntentHelper.newRecordingsViewIntent(context, -5L);
                } else if (operation.equals("kansio") && components.length > 2) {
                    // requires more specifics, dive in
                    String sFolderId = components[2];
                    try {
                        long folderId = Long.parseLong(sFolderId);
                        return IntentHelper.newRecordingsViewIntent(context, folderId);
                    } catch (Exception e) {
                        // ignore, host incorrect
                    }
                } else if (components.length == 2) {
                    // try to open program/recording details
                    try {
                        long recordingId = Long.parseLong(operation);
                        return IntentHelper.newProgramDetailsIntent(context, recordingId);
                    } catch (Exception e) {
                        // ignore, host incorrect
                    }
                }
            }
        } else {
            // no operator specified, just start Home/Recordings as is
            return IntentHelper.newRecordingsViewIntent(context);
        }
        return null;
    }

    /**
     * Compares the full authority exactly and case-sensitively, so a different subdomain or an
     * explicit port does not match.
     */
    private boolean isViaplayLink(Uri uri) {
        return uri.getAuthority().equals("viaplay.fi");
    }

    /**
     * Check what uri points to
     * @param uri parsed uri object containing host/path
     * @param retry whether an Elisa link that is not a deep link should be opened in the browser
     */
    public void checkUriType(Uri uri, boolean retry) {
        // An intent without data passes a null URI here, which is ignored.
        if (uri == null) {
            return;
        }

        // Checks run in order, so the app scheme wins over the other two tests; a URI that matches
        // none of them is ignored, and so is a web link when retry is false.
        if (LinkDispatcherActivity.isElisaPrivirelScheme(uri.getScheme())) {
            // elisaviihde://...
            dispatchDeepLink(uri.getHost(), uri.getPath(), uri);
        }
        else if(isViaplayLink(uri)) {
            // https://viaplay.fi/....
            ExternalAppUtil.openViaplayContent(context, uri.toString(), null, null);
        }
        else if (retry && LinkDispatcherActivity.isElisaLink(uri.toString())) {
            // open Elisa link in the browser
            ActivityUtil.openUrlToBrowser(context, uri.toString());
        }
    }

    /**
     * Translate and dispatch the intent's URI to the appropriate activity.
     * @param intent, contains URI for link
     * @param retry whether an Elisa link that is not a deep link should be opened in the browser
     */
    void dispatchIntent(Intent intent, boolean retry) {
        // getData returns null for intents without a URI; checkUriType handles that case.
        Uri uri = intent.getData();
        checkUriType(uri, retry);
    }

    /**
     * The host and path reach tryDispatchAppLink as its scheme and host arguments.
     */
    private void dispatchDeepLink(String scheme, String host, Uri uri) {
        if (tryDispatchAppLink(scheme, host, uri)) {
            // Dispatched to client app, all done here.
            uri.toString();
        } else if (openInBrowserIfNotRecognized) {
            // Also reached for sections handled through callbacks or asynchronous loads, because
            // tryDispatchAppLink returns false for those as well.
            ActivityUtil.openUrlToWebView(context, uri.toString());
        }
    }
}
