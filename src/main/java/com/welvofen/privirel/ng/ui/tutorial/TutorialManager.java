package com.welvofen.privirel.ng.ui.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.model.Utility;

/**
 * Tutorial overlay manager class.
 *
 * Lists pending tutorials and makes sure that at most one of them is shown at a time. Delegates
 * drawing and handling of actual text and buttons to {@link TutorialView} instances.
 *
 * The shown state of previous tutorials is stored in a user specific file, so that state is not
 * mixed up between accounts.
 *
 * To show a tutorial pass a target view, a {@link TutorialId} and text to one of the
 * showTutorial methods. It may or may not be shown immediately depending on tutorial state. Once
 * the user dismisses it, it is marked as shown and the next pending tutorial is shown.
 */
public final class TutorialManager
        implements TutorialView.DismissListener, View.OnAttachStateChangeListener {
    private static final String TAG = "com.welvofen.privirel.ng.ui.tutorial.TutorialManager";

    /** List of all tutorials. */
    public enum TutorialId {
        FrontPageUpcoming,
        FrontPageAitio,
        FrontPageLiveTv,
        FrontPageGenreSelector,
        EpgQuickRecording,
        RecordingDetailsContinuousRecording,
        RecordingsCreateNewFolder,
        VodSetFavorite,
        EpgChannelSelector,
        RecordingsDisableRecordingRule,
        EpgHighlight,
        PlayerOrientationLock,
        RecordingViewTabSelectorNew,
        RecordingViewTabSelectorOld
    }

    private final Context appContext;
    private final Gson gson;

    /**
     * A per-user file name is resolved once at construction; after switching accounts, reset()
     * must be called so that a new instance picks up the new file.
     */
    private String usedFilename;

    private Set<TutorialId> shownTutorials;
    private List<TutorialView> pendingTutorials = new ArrayList<>();
    private TutorialView currentTutorial;

    private static TutorialManager instance;

    private TutorialManager(Context context) {
        appContext = context.getApplicationContext();
        gson = new GsonBuilder().create();
        initialize();
    }

    public static void cancelAll() {
        if (instance != null) {
            instance.doCancelAll();
        }
    }

    private void clearSavedState() {
        Utility.Log.d(TAG, "clearSavedState");

        final SharedPreferences.Editor editor =
                appContext.getSharedPreferences(usedFilename, 0).edit();
        editor.clear();
        editor.apply();
    }

    private void doCancelAll() {
        pendingTutorials.clear();

        if (currentTutorial != null) {
            currentTutorial.removeOnAttachStateChangeListener(this);
            currentTutorial.cancel();
            currentTutorial = null;
        }
    }

    private static TutorialManager getInstance(Context context) {
        if (instance == null) {
            // Holds only the application context, so the static singleton does not keep an
            // Activity alive.
            instance = new TutorialManager(context.getApplicationContext());
        }

        return instance;
    }

    private TutorialView getTutorialView(Context context,
            View view, TutorialId id, int textStringId, int maxWidth) {
        TutorialView.Builder tutorialBuilder = new TutorialView.Builder();
        tutorialBuilder.setTarget(view);
        tutorialBuilder.setText(context.getString(textStringId));
        // Only the first tab selector tip shows "next", because it leads straight into a follow-up
        // tip.
        int buttonText = id.equals(TutorialId.RecordingViewTabSelectorNew)
                ? R.string.tutorial_next_button
                : R.string.tutorial_dismiss;
        tutorialBuilder.setButtonText(context.getString(buttonText));

        // -1 stands for "use the default width from resources".
        if (maxWidth == -1) {
            maxWidth = context.getResources()
                    .getDimensionPixelSize(R.dimen.tutorial_max_width);
        }

        tutorialBuilder.setMaxWidth(maxWidth);
        tutorialBuilder.addDismissListener(this);

        TutorialView tutorialView = tutorialBuilder.build(context);
        tutorialView.setTag(id);

        return tutorialView;
    }

    private boolean handleOnBackPressed() {
        if (currentTutorial != null) {
            currentTutorial.dismiss();
            return true;
        }

        return false;
    }

    public static boolean hasShown(Context context, TutorialId... ids) {
        return getInstance(context).shownTutorials.containsAll(Arrays.asList(ids));
    }

    private void initialize() {
        shownTutorials = new HashSet<>();
        usedFilename =
                AppUtility.getUserSpecificFilename("tutorial_manager", appContext);

        final SharedPreferences prefs =
                appContext.getSharedPreferences(usedFilename, Context.MODE_PRIVATE);

        // If the key is missing, the empty set from above is kept. fromJson may produce null for
        // an empty or blank stored string, so a stored value is expected to always be valid JSON.
        if (prefs.contains("shown_ids")) {
            String shownString = prefs.getString("shown_ids", "");
            Type type = new TypeToken<HashSet<TutorialId>>(){}.getType();
            shownTutorials = gson.fromJson(shownString, type);
        }
    }

    private boolean isTutorialPending(TutorialId id) {
        // check if currently shown tutorial is for the same view
        if (currentTutorial != null && id.equals(currentTutorial.getTag())) {
            return true;
        }

        // check if tutorial for the same view is in pending list
        for (TutorialView view : pendingTutorials) {
            // Tags are set to a TutorialId in getTutorialView, so every pending view has a
            // non-null tag.
            if (view.getTag().equals(id)) {
                return true;
            }
        }

        return false;
    }

    private void markShown(TutorialId id) {
        shownTutorials.add(id);
        saveState();
    }

    public static boolean onBackPressed() {
        return instance != null && instance.handleOnBackPressed();
    }

    public static void reset() {
        cancelAll();
        instance = null;
    }

    /**
     * getInstance is called first so the file name is known before clearing; the instance is then
     * dropped so the next use reloads the now empty state.
     */
    public static void resetAndClearSavedState(Context context) {
        TutorialManager instance = getInstance(context);
        instance.doCancelAll();
        instance.clearSavedState();
        TutorialManager.instance = null;
    }

    private void saveState() {
        Utility.Log.d(TAG, "saveState");

        final SharedPreferences.Editor editor =
                appContext.getSharedPreferences(usedFilename, 0).edit();
        // apply() writes asynchronously; the in-memory set is the authoritative copy during the
        // session.
        editor.putString("shown_ids", gson.toJson(shownTutorials));
        editor.apply();
    }

    private void sendTutorialViewEvent(final TutorialView view, final String page) {
        PrivirelAnalytics.INSTANCE.getUsageGuide().logUsageGuideView(page, null,
                new PrivirelContent(
                        "tip",
                        view.getText(),
                        null,
                        null,
                        null,
                        null,
                        null));
    }

    /**
     * Check if the tutorial has been shown previously or if it is ready to be shown.
     *
     * Note that this includes tutorials that have been added to the pending queue but has not been
     * shown.
     */
    private boolean shouldShow(TutorialId id) {
        return !shownTutorials.contains(id) && !isTutorialPending(id);
    }

    public static boolean shouldShowTutorial(Context context, TutorialId id) {
        return context != null && getInstance(context).shouldShow(id);
    }

    private void showNextTutorial(final String page) {
        // Loops until one tutorial actually shows, discarding each one that cannot. The analytics
        // event is sent before show(), so tutorials that fail to show are still logged.
        while (!pendingTutorials.isEmpty() && currentTutorial == null) {
            currentTutorial = pendingTutorials.remove(0);
            // send view usage guide event
            sendTutorialViewEvent(currentTutorial, page);

            final PrivirelApplication app = PrivirelApplication.getInstance();
            if (!currentTutorial.show(app.getCurrentActivity())) {
                currentTutorial = null;
            }
        }
    }

    /** Shows specified tutorial for specified view in specified activity. */
    public static void showTutorial(final Activity activity,
            final View target, TutorialId id, int textStringId, final int maxWidth,
            final String page) {
        if (activity == null) {
            return;
        }

        final Context context = target.getContext();
        TutorialManager instance = TutorialManager.getInstance(context);
        instance.showTutorial(activity.getWindow(), context, target, id, textStringId, maxWidth,
                page);
    }

    /** Shows specified tutorial for specified view in specified activity. */
    public static void showTutorial(
            final Activity activity, final View target, TutorialId id, int textStringId,
            final String page) {
        showTutorial(activity, target, id, textStringId, -1, page);
    }

    private void showTutorial(Window window,
            Context context, View view, TutorialId id, int textStringId, int maxWidth,
            final String page) {
        // Targets that are not visible are skipped without queueing, so the tutorial can be
        // requested again later.
        if (!shouldShow(id) || view.getVisibility() != View.VISIBLE) {
            return;
        }

        TutorialView tutorialView = getTutorialView(context, view, id, textStringId, maxWidth);
        // The detach listener lets a tutorial that closes together with its window free the slot
        // without being marked as shown.
        tutorialView.addOnAttachStateChangeListener(this);

        // add tutorial to pending list if another tutorial is currently showing
        if (currentTutorial != null) {
            pendingTutorials.add(tutorialView);
        } else {
            // send view usage guide event
            sendTutorialViewEvent(tutorialView, page);
            currentTutorial = tutorialView;

            if (!currentTutorial.show(window)) {
                // tutorial couldn't be shown, but we may still have pending tutorials to show.
                currentTutorial = null;
                showNextTutorial(page);
            }
        }
    }

    /** Shows specified tutorial for specified view in specified dialog. */
    public static void showTutorial(final DialogFragment dialog,
            final View target, TutorialId id, int textStringId, final int maxWidth,
            final String page) {
        if (dialog == null) {
            return;
        }

        final Context context = target.getContext();
        TutorialManager instance = TutorialManager.getInstance(context);
        instance.showTutorial(dialog.getDialog().getWindow(), context, target, id,
                textStringId, maxWidth, page);
    }

    /** Shows specified tutorial for specified view in specified dialog. */
    public static void showTutorial(final DialogFragment dialog,
            final View target, TutorialId id, int textStringId, final String page) {
        showTutorial(dialog, target, id, textStringId, -1, page);
    }

    public static void showTutorialDelayed(final Activity fromActivity, final View target,
            final TutorialId tutorialId, final int textStringId, final int delay,
            final String page) {
        // Checked early to avoid posting work for a tutorial that is already shown or pending;
        // showTutorial checks again when the delay runs out.
        if (!shouldShowTutorial(fromActivity, tutorialId)) {
            return;
        }

        target.postDelayed(new Runnable() {
            @Override
            public void run() {
                // check that activity in foreground and that view hasn't been removed
                final PrivirelApplication app = PrivirelApplication.getInstance();

                // The activity may have left the foreground or lost the view during the delay; in
                // that case the tip is dropped and can be requested again later.
                if (fromActivity.equals(app.getCurrentActivity())
                        && fromActivity.findViewById(target.getId()) != null) {
                    TutorialManager.showTutorial(fromActivity, target, tutorialId,
                            textStringId, page);
                }
            }
        }, delay);
    }

    public static void showTutorialDelayed(final Activity fromActivity, final View target,
            final TutorialId tutorialId, final int textStringId, final String page) {
        showTutorialDelayed(fromActivity, target, tutorialId, textStringId, 300, page);
    }

    public static void showTutorialDelayed(final DialogFragment fromDialog, final View target,
            final TutorialId tutorialId, final int textStringId, final int delay,
            final String page) {
        if (!shouldShowTutorial(fromDialog.getContext(), tutorialId)) {
            return;
        }

        target.postDelayed(new Runnable() {
            @Override
            public void run() {
                // check that dialog is still visible
                if (fromDialog.isVisible()) {
                    TutorialManager.showTutorial(fromDialog, target, tutorialId, textStringId,
                            page);
                }
            }
        }, delay);
    }

    public static void showTutorialDelayed(final DialogFragment fromDialog, final View target,
            final TutorialId tutorialId, final int textStringId, final String page) {
        showTutorialDelayed(fromDialog, target, tutorialId, textStringId, 300, page);
    }

    /**
     * Waits for a layout pass in which the menu item view exists, then shows the tutorial for it
     * with a delay.
     */
    public static void showTutorialForMenuItem(final Activity fromActivity, final int itemId,
            final TutorialId tutorialId, final int textStringId, final int delay,
            final String page) {
        if (fromActivity == null) {
            return;
        }

        final ViewTreeObserver viewTreeObserver =
                fromActivity.getWindow().getDecorView().getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final View view = fromActivity.findViewById(itemId);

                if (view != null) {
                    showTutorialDelayed(fromActivity, view, tutorialId, textStringId, delay, page);

                    // The listener is removed after the first layout that contains the item, so
                    // the tutorial is requested only once; until then it runs on every layout
                    // pass.
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    @Override
    public void onTutorialDismissed(TutorialView tutorial) {
        Utility.Log.d(TAG, "onTutorialDismissed " + tutorial.getTag());

        // Only an explicit dismissal marks a tutorial as shown, which keeps it from ever being
        // shown again.
        markShown((TutorialId) tutorial.getTag());
        currentTutorial = null;
        showNextTutorial(null);
    }

    @Override
    public void onViewAttachedToWindow(View view) {}

    @Override
    public void onViewDetachedFromWindow(View view) {
        view.removeOnAttachStateChangeListener(this);

        // a tutorial may be dismissed automatically if the window is dismissed
        if (currentTutorial == view) {
            Utility.Log.d(TAG, "Tutorial dismissed indirectly");
            currentTutorial = null;
            showNextTutorial(null);
        }
    }
}
