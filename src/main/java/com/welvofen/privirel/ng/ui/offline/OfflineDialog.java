/*
 * Builds and shows one confirmation dialog fragment for offline downloads: delete, renew or reload
 * prompts, the pre-download quality and language picker, the download-limit notice and licence
 * error messages. Each static entry point chooses texts and action codes from download state,
 * storage and network checks, then fills an OfflineDialogBuilder. The builder packs everything
 * into the fragment's argument Bundle. onViewCreated reads the Bundle back to show or hide each
 * row and button. A button click passes the stored action code to doAction, which calls the
 * download manager with the chosen spinner values and then dismisses the dialog.
 */
package com.welvofen.privirel.ng.ui.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.download.DownloadData;
import com.welvofen.privirel.ng.model.download.OfflineDownload;
import com.welvofen.privirel.ng.ui.CustomTextView;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.player.drm.LicenseException;
import com.welvofen.privirel.player.drm.WidevineUtil;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.Download;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Every setting reaches the dialog only through its argument Bundle, so it survives fragment
 * re-creation. The instance fields below are filled from that Bundle in onViewCreated.
 */
public class OfflineDialog extends DialogFragment {

    /**
     * These String constants are only Bundle keys shared by the builder and onViewCreated. Their
     * values need only be distinct from each other.
     */
    static final String ACTION_1 = "8";
    private static final String ACTION_1_TEXT = "3";
    static final String ACTION_2 = "9";
    private static final String ACTION_2_TEXT = "4";
    static final String CANCEL = "2";
    static final String DESCRIPTION_TEXT = "1";
    private static final String TAG = "OfflineDialog";
    static final String TITLE_TEXT = "0";
    /**
     * Action codes stored under ACTION_1 and ACTION_2 and dispatched by doAction.
     * ACTION_DO_NOTHING (-1) and ACTION_DOWNLOAD (0) are declared further down and must stay
     * distinct from these.
     */
    private static final int ACTION_BACK_TO_DOWNLOADS = 3;
    private static final int ACTION_DELETE_AND_DOWNLOAD_AGAIN = 4;
    private static final int ACTION_DELETE_DOWNLOAD = 1;
    private static final int ACTION_RENEW_LICENSE = 2;
    private static final int ACTION_REMOVE_DOWNLOAD = 6;
    private static final int ACTION_OPEN_DEVICES = 5;
    static final String PLAYABLE_OBJ = "7";
    static final String QUALITY_SELECTION = "10";
    static final String QUALITY_1_DIS = "11";
    static final String QUALITY_2_DIS = "12";
    static final String LANGUAGES = "13";
    static final String QUALITIES = "14";

    /**
     * Entry point for an OfflineDownload item. It gathers licence state, the playable and the
     * title from the download manager and hands them to displayDialog.
     */
    public static void displayDeleteRenewDialog(Context context, FragmentManager fragmentManager, OfflineDownload downloadItem) {
        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        // A validity of zero or less counts as expired. Only the sign of the value matters here.
        boolean expiredLicense = downloadManager.getLicenseValidity(downloadItem) <= 0;
        Playable playable = downloadManager.getPlayable(downloadItem);
        DownloadData downloadData = downloadManager.getDownloadData(downloadItem);
        // Without DownloadData there is no title for the message, so no dialog is shown at all.
        if (downloadData == null) {
            return;
        }
        String contentName = downloadData.getTitle();
        displayDialog(downloadItem.getState(), expiredLicense, context, downloadItem.isTerminalState(), contentName, fragmentManager, playable);
    }

    /**
     * Same flow as the OfflineDownload overload, but reads state and terminal status straight from
     * the ExoPlayer Download.
     */
    public static void displayDeleteRenewDialog(Context context, FragmentManager fragmentManager, Download download) {
        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        boolean expiredLicense = downloadManager.getLicenseValidity(download) <= 0;
        Playable playable = downloadManager.getPlayable(download);
        DownloadData downloadData = downloadManager.getDownloadData(download);
        if (downloadData == null) {
            return;
        }
        String contentName = downloadData.getTitle();
        displayDialog(download.state, expiredLicense, context, download.isTerminalState(), contentName, fragmentManager,
                playable);
    }

    /**
     * Picks one of four dialogs from the download state. The order of checks matters. For example,
     * a completed download with an expired licence while offline fails the first test, is not
     * STATE_FAILED and is terminal, so it gets the plain delete dialog.
     */
    public static void displayDialog(int state, boolean licenseExpired, Context context, boolean terminalState, String contentName,
                                     FragmentManager fragmentManager, Playable playable) {
        // Cannot display dialog if FragmentManager is destroyed
        if (fragmentManager.isDestroyed()) {
            return;
        }
        // A download in STATE_REMOVING gets no dialog.
        if (state == Download.STATE_REMOVING) {
            // Dialogs are not displayed while the download is being removed
            return;
        }
        String title;
        String description;
        String cancelButtonText;
        String actionButtonText;
        String secondaryActionButtonText;
        // Defaults used by the delete branch. action2 stays -1 (ACTION_DO_NOTHING) unless a branch
        // offers a second button.
        int action1 = ACTION_DELETE_DOWNLOAD;
        int action2 = -1;

        // Renewing needs all three conditions. An expired but unfinished download falls through to
        // the later branches.
        if (licenseExpired && state == Download.STATE_COMPLETED && Utility.isNetworkAvailable(context)) {
            title = context.getString(R.string.download_delete_or_renew_dialog_title);
            description = context.getString(R.string.download_delete_or_renew_dialog_description, contentName);
            cancelButtonText = context.getString(R.string.resume_dialog_negative_button);
            actionButtonText = context.getString(R.string.download_button_dialog_remove_action_title);
            secondaryActionButtonText = context.getString(R.string.download_renew_license);
            action2 = ACTION_RENEW_LICENSE;
        } else if (state == Download.STATE_FAILED) {
            title = context.getString(R.string.download_delete_or_reload_dialog_title);
            description = context.getString(R.string.download_delete_or_reload_dialog_description, contentName);
            cancelButtonText = context.getString(R.string.resume_dialog_negative_button);
            actionButtonText = context.getString(R.string.download_button_dialog_remove_action_title);
            secondaryActionButtonText = context.getString(R.string.download_reload);
            action2 = ACTION_DELETE_AND_DOWNLOAD_AGAIN;
        } else if (!terminalState) {
            // Download still in progress: offer cancelling it
            title = context.getString(R.string.download_cancel_dialog_title);
            description = context.getString(R.string.download_cancel_dialog_description, contentName);
            cancelButtonText = context.getString(R.string.resume_dialog_negative_button);
            actionButtonText = context.getString(R.string.resume_dialog_positive_button);
            secondaryActionButtonText = null;
            // An unfinished download uses ACTION_REMOVE_DOWNLOAD. It reaches the same
            // removeDownload call as ACTION_DELETE_DOWNLOAD in doAction. A null secondary text
            // hides the second button.
            action1 = ACTION_REMOVE_DOWNLOAD;
        } else {
            title = context.getString(R.string.download_delete_dialog_title);
            description = context.getString(R.string.download_delete_dialog_description, contentName);
            cancelButtonText = context.getString(R.string.resume_dialog_negative_button);
            actionButtonText = context.getString(R.string.resume_dialog_positive_button);
            secondaryActionButtonText = null;
        }
        // The "ConfirmDeleteDialog" tag is only the FragmentManager tag for this dialog.
        new OfflineDialog.OfflineDialogBuilder()
                .setTitleText(title)
                .setDescriptionText(description)
                .setCancelButtonText(cancelButtonText)
                .setAction1ButtonText(actionButtonText)
                .setAction2ButtonText(secondaryActionButtonText)
                .setPlayable(playable)
                .setAction1(action1)
                .setAction2(action2)
                .build()
                .show(fragmentManager, "ConfirmDeleteDialog");
    }

    /**
     * On download limit reached. should redirect to downloads page
     */
    private static void displayDownloadLimitReachedDialog(Context context, FragmentManager fragmentManager, Watchable contentInfo,
                                                          DownloadDrawable drawable) {
        // Shown when the manager reports the download limit. The primary button opens the offline
        // view and the secondary one only closes the dialog.
        String title = context.getString(R.string.error_popup_download_limit_reached_title);
        // The template takes a fixed count and the content name.
        String description = context.getString(R.string.error_popup_download_limit_reached_template,
                20, contentInfo.getContentName());
        String actionButtonText = context.getString(R.string.show_downloads);
        String secondaryActionButtonText = context.getString(R.string.button_ok);

        // The dialog is shown before the download button is reset, so the button leaves its
        // pending look only after the dialog is queued.
        new OfflineDialog.OfflineDialogBuilder()
                .setTitleText(title)
                .setDescriptionText(description)
                .setAction1ButtonText(actionButtonText)
                .setAction2ButtonText(secondaryActionButtonText)
                .setPlayable(contentInfo)
                .setAction1(ACTION_BACK_TO_DOWNLOADS)
                .setAction2(ACTION_DO_NOTHING)
                .build()
                .show(fragmentManager, "DownloadLimitReachedDialog");
        // Reset download button
        resetDownloadButton(drawable);

    }

    /**
     * Public start of a download request. It checks the limit first, then fetches sizes and audio
     * languages in the background and continues on the main thread in the private overload.
     */
    public static void displayDownloadStartDialog(Context context, FragmentManager fragmentManager, Watchable contentInfo,
                                                  DownloadDrawable downloadDrawable) {
        if (fragmentManager.isDestroyed()) {
            Utility.Log.e(TAG, "Fragment manager is destroyed, can not display dialog.");
            return;
        }

        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        // When the limit is reached, no size lookup is made.
        if (downloadManager.downloadLimitReached()) {
            displayDownloadLimitReachedDialog(context, fragmentManager, contentInfo, downloadDrawable);
            return;
        }
        // The lookup runs on the io scheduler and the result is handled on the Android main
        // thread, because the follow-up code creates and shows a fragment. The Pair carries the
        // Long[] sizes first and the language list second.
        downloadManager.getEstimatedDownloadSizesAndAudioLanguages(contentInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileSizes -> {
                            displayDownloadStartDialog(context, fragmentManager, contentInfo, fileSizes.first,
                                    downloadDrawable, fileSizes.second);
                        },
                        throwable -> {
                            Utility.Log.e(TAG, "Could not parse download sizes.", throwable);
                            // The FragmentManager may have been destroyed while the lookup ran, so
                            // it is checked again before showing the error dialog.
                            if (fragmentManager.isDestroyed()) {
                                Utility.Log.e(TAG, "Fragment manager is destroyed, can not display dialog.");
                                return;
                            }
                            new OfflineDialog.OfflineDialogBuilder()
                                    .setTitleText(context.getString(R.string.error_popup_download_error_title))
                                    .setDescriptionText(context.getString(R.string.error_popup_download_error_title))
                                    .setAction1ButtonText(context.getString(R.string.button_ok))
                                    .setPlayable(contentInfo)
                                    .setAction1(ACTION_DO_NOTHING)
                                    .build()
                                    .show(fragmentManager, "OfflineErrorDialog");
                            // Reset download button
                            resetDownloadButton(downloadDrawable);

                        });
    }

    /**
     * Builds the picker from fileSizes. Index 0 is the SD size and index 1 the HD size, where 0
     * means HD does not exist. The array must hold at least two entries.
     */
    private static void displayDownloadStartDialog(Context context, FragmentManager fragmentManager, Watchable contentInfo, Long[] fileSizes,
                                                   DownloadDrawable drawable, List audioLanguagesForSelected) {
        if (fragmentManager.isDestroyed()) {
            Utility.Log.e(TAG, "Fragment manager is destroyed, can not display dialog.");
            return;
        }

        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        // Every fit check uses a strict "less than" against this value, so a size exactly equal to
        // the free space counts as not fitting.
        final long availableStorageSize = downloadManager.getAvailableStorageSize();
        // index 0 = SD download size
        long sdFileSize = fileSizes[0];
        // index 1 = HD download size
        long hdFileSize = fileSizes[1];
        String title;
        String description = null;
        String cancelButtonText = null;
        String actionButtonText;
        String quality1Text = null;
        String quality2Text = null;
        int selectedQuality = 0;
        int action1 = ACTION_DO_NOTHING;
        boolean quality1Dis = true;
        boolean quality2Dis = true;

        // The quality choice appears only when HD display support, an SD size that fits and the
        // Widevine L1 check all hold. Otherwise SD is the only option, or there is an error. The
        // title changes when there are no languages to pick.
        if (downloadManager.displaySupportsHD() && sdFileSize < availableStorageSize && WidevineUtil.shouldDownloadWidevineL1()) {
            //Widevine level 1 barrier
            title = context.getString(audioLanguagesForSelected == null || audioLanguagesForSelected.size() == 0
                    ? R.string.download_popup_title_select_quality
            : R.string.downloads_options_title);
            // Sizes are shown after integer division by 1,048,576 (1024×1024). For example, a
            // value of 3,145,728 shows as 3.
            description = context.getString(R.string.download_popup_description, downloadManager.getAvailableStorageSize() / 1048576L);
            cancelButtonText = context.getString(R.string.button_cancel);
            actionButtonText = context.getString(R.string.button_ok);
            action1 = ACTION_DOWNLOAD;
            // Example: with 5,000 MB free, SD at 1,000 MB and HD at 3,000 MB, both entries are
            // enabled. The preselection follows the stored quality.
            if (hdFileSize != 0L && hdFileSize < availableStorageSize) {
                // both SD and HD fit into storage
                quality1Text = context.getString(R.string.normal_button, sdFileSize / 1048576L);
                quality1Dis = false;
                quality2Text = context.getString(R.string.high_button, hdFileSize / 1048576L);
                quality2Dis = false;
                // Position 0 is preselected when the stored quality equals 576, the value doAction
                // stores for position 0. Any other stored value preselects HD.
                selectedQuality = downloadManager.getSelectedDownloadQuality() == 576 ? 0 : 1;
            } else if (hdFileSize != 0L) {
                // can fit SD, but not HD
                quality1Text = context.getString(R.string.normal_button, sdFileSize / 1048576L);
                // HD exists but does not fit. Its entry is still listed with its size, but
                // quality2Dis stays true, so the adapter shows it disabled, and selectedQuality
                // stays 0.
                quality1Dis = false;
                quality2Text = context.getString(R.string.high_button, hdFileSize / 1048576L);
            } else {
                // can fit SD but HD resolution is not available for title
                quality1Text = context.getString(R.string.normal_button, sdFileSize / 1048576L);
                // An HD size of 0 lists a "not available" text in place of a size. The second
                // entry stays disabled.
                quality1Dis = false;
                quality2Text = context.getString(R.string.high_button_not_available);
            }
        } else if (sdFileSize < availableStorageSize) {
            // no HD option: display language selection only
            downloadManager.setSelectedDownloadQuality(576, true);
            // With the quality already fixed to 576, and no languages to choose from, the download
            // starts at once with a null language and no dialog is shown.
            if (Utility.isEmpty(audioLanguagesForSelected)) {
                // no languages to choose from: start download right away
                downloadManager.startDownload(contentInfo, context, null);
                return;
            }
            title = context.getString(R.string.download_popup_title_select_language);
            cancelButtonText = context.getString(R.string.button_cancel);
            actionButtonText = context.getString(R.string.button_ok);
            action1 = ACTION_DOWNLOAD;
        } else {
            // Not enough space for SD quality -> error
            title = context.getString(R.string.error_popup_download_error_title);
            description = context.getString(R.string.error_popup_not_enough_space);
            actionButtonText = context.getString(R.string.button_ok);
            // Clearing the languages keeps the language row hidden in the error dialog. action1
            // stays ACTION_DO_NOTHING, so OK only closes it.
            audioLanguagesForSelected = null;
        }
        // quality1Text and quality2Text are either both set or both null here. This keeps list
        // positions 0 and 1 matched to the QUALITY_1_DIS and QUALITY_2_DIS flags in the adapter.
        new OfflineDialog.OfflineDialogBuilder()
                .setTitleText(title)
                .setDescriptionText(description)
                .setQuality1Text(quality1Text)
                .setQuality2Text(quality2Text)
                .setSelectedQuality(selectedQuality)
                .setQuality1Disabled(quality1Dis)
                .setQuality2Disabled(quality2Dis)
                .setCancelButtonText(cancelButtonText)
                .setAction1ButtonText(actionButtonText)
                .setPlayable(contentInfo)
                .setAction1(action1)
                .setLanguages(audioLanguagesForSelected)
                .build()
                .show(fragmentManager, "DownloadStartDialog");
        // Reset download button
        resetDownloadButton(drawable);
    }

    /**
     * Maps a licence failure reason to a message. Only QUOTA_FULL gets a primary button, which
     * opens the device list. For the other reasons the primary text stays null, so that button is
     * hidden.
     */
    public static void displayLicenseExceptionDialog(Context context, FragmentManager fragmentManager, Playable playable, LicenseException.Reason reason) {
        if (fragmentManager.isDestroyed()) {
            Utility.Log.e(TAG, "Fragment manager is destroyed, can not display dialog.");
            return;
        }

        String description;
        String primaryActionText = null;
        int primaryAction = ACTION_DO_NOTHING;

        switch(reason) {
            case PERIOD_90_DAYS_PENDING:
                description = context.getString(R.string.licence_error_90_days_pending);
                break;
            case DEVICE_ALREADY_REGISTERED:
                description = context.getString(R.string.licence_error_device_already_registered);
                break;
            case QUOTA_FULL:
                description = context.getString(R.string.licence_error_quota_full);
                primaryActionText = context.getString(R.string.offline_dialog_devices);
                primaryAction = ACTION_OPEN_DEVICES;
                break;
            // Any reason not listed above shows no dialog.
            default:
                return;
        }

        // OK sits on the secondary button with ACTION_DO_NOTHING. The primary slot holds the
        // optional device-list action.
        new OfflineDialog.OfflineDialogBuilder()
                .setTitleText(context.getString(R.string.download_blocked_error))
                .setDescriptionText(description)
                .setAction2ButtonText(context.getString(R.string.button_ok))
                .setPlayable(playable)
                .setAction2(ACTION_DO_NOTHING)
                .setAction1(primaryAction)
                .setAction1ButtonText(primaryActionText)
                .build()
                .show(fragmentManager, "LicenseExceptionDialog");
    }

    /**
     * Runs the action code stored for the clicked button. It uses the playable restored from the
     * arguments and the spinners bound in onViewCreated, so it only works after the view has been
     * created.
     */
    private void doAction(int actionElement) {
        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        switch (actionElement) {
            case ACTION_DOWNLOAD:
                // When the quality row is hidden, the spinner has no adapter and reports no valid
                // position. Neither case matches, so the quality stored before the dialog was
                // shown stays in effect.
                int selectedQualityPosition = qualitySpinner.getSelectedItemPosition();
                switch (selectedQualityPosition) {
                    case 0:
                        // The second argument is true only when the spinner has more than one
                        // child view and the one at index 1 is enabled.
                        downloadManager.setSelectedDownloadQuality(576, qualitySpinner.getChildCount() > 1 &&
                                qualitySpinner.getChildAt(1).isEnabled());
                        break;
                    case 1:
                        downloadManager.setSelectedDownloadQuality(1079, true);
                        break;
                }
                // With one language or none, null is passed. The single entry was replaced by the
                // default-selection label in onViewCreated, so its text must not reach
                // startDownload.
                String selectedLanguage = languageSpinner.getCount() <= 1 ? null : ((TextView) languageSpinner.getSelectedView()).getText().toString();
                downloadManager.startDownload(playable, getContext(), selectedLanguage);
                break;
            case ACTION_DELETE_DOWNLOAD:
            case ACTION_REMOVE_DOWNLOAD:
                // Both delete and cancel-while-downloading end in the same removal call.
                downloadManager.removeDownload(playable);
                break;
            case ACTION_RENEW_LICENSE:
                downloadManager.updateLicense(playable, getContext());
                break;
            case ACTION_BACK_TO_DOWNLOADS:
                Context context = getContext();
                // getContext() is null once the fragment is detached. In that case no activity is
                // started.
                if (context != null) {
                    Intent intent = ActivityUtil.createOfflineViewIntent(context);
                    context.startActivity(intent);
                }
                break;
            case ACTION_DELETE_AND_DOWNLOAD_AGAIN:
                downloadManager.startReDownload(playable, getContext());
                break;
            case ACTION_OPEN_DEVICES:
                // Opens the device list as a separate dialog, only while a FragmentManager is
                // available. Execution then continues into the ACTION_DO_NOTHING case, which does
                // nothing more.
                DialogFragment devices = new OfflineDevicesDialog();
                if (getFragmentManager() != null) {
                    devices.show(getFragmentManager(), "DeviceListFragment");
                }
            case ACTION_DO_NOTHING:
                break;
        }
    }

    /**
     * Returns the download button to its idle look by updating it with no download. A null
     * drawable is ignored.
     */
    private static void resetDownloadButton(DownloadDrawable downloadDrawable) {
        if (downloadDrawable != null) {
            // The cast picks the Download-typed update overload for the null argument.
            downloadDrawable.update((Download) null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog window is created, so it takes effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the shared base layout. All content is filled in onViewCreated.
        View v = inflater.inflate(R.layout.offline_dialog_base, container);
        return v;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if the fragment was created without the builder's Bundle.
        final Bundle fragmentArgs = requireArguments();

        // Parse playable object; will be needed for download options
        final Object playableObj = fragmentArgs.get(PLAYABLE_OBJ);
        // A missing or non-Playable entry fails fast. Every action in doAction needs the playable.
        if (playableObj instanceof Playable) {
            playable = (Playable) playableObj;
        } else {
            throw new IllegalArgumentException("Playable must not be null");
        }

        // Dialog title
        CharSequence titleText = fragmentArgs.getCharSequence(TITLE_TEXT);
        // Each optional part follows the same rule: a null text from the builder means the view is
        // set to GONE.
        if (titleText != null) {
            CustomTextView titleView = view.findViewById(R.id.dialog_title);
            titleView.setText(titleText);
            view.findViewById(R.id.offline_dialog_title_element).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.offline_dialog_title_element).setVisibility(View.GONE);
        }

        // Dialog description text
        CharSequence descriptionText = fragmentArgs.getCharSequence(DESCRIPTION_TEXT);
        if (descriptionText != null) {
            TextView confirmationText = view.findViewById(R.id.confirmation_text);
            confirmationText.setText(descriptionText);
            confirmationText.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.confirmation_text).setVisibility(View.GONE);
        }

        // Cancel button
        CharSequence cancelText = fragmentArgs.getCharSequence(CANCEL);
        if (cancelText != null) {
            IconButton cancelButton = view.findViewById(R.id.popup_cancel_button);
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
            // Cancel only dismisses. It never calls doAction.
            cancelButton.setOnClickListener((cancel) -> dismiss());
        } else {
            view.findViewById(R.id.popup_cancel_button).setVisibility(View.GONE);
        }

        // Primary action button
        CharSequence primaryActionText = fragmentArgs.getCharSequence(ACTION_1_TEXT);
        if (primaryActionText != null) {
            IconButton actionButton1 = view.findViewById(R.id.popup_ok_button);
            actionButton1.setText(primaryActionText);
            actionButton1.setVisibility(View.VISIBLE);
            // The action code is read from the Bundle at click time. A missing code defaults to
            // -1, ACTION_DO_NOTHING. The dialog is dismissed after the action runs.
            actionButton1.setOnClickListener((primaryAction) -> {
                doAction(fragmentArgs.getInt(ACTION_1, -1));
                dismiss();
            });
        } else {
            view.findViewById(R.id.popup_ok_button).setVisibility(View.GONE);
        }

        // Secondary action button
        CharSequence secondaryActionText = fragmentArgs.getCharSequence(ACTION_2_TEXT);
        if (secondaryActionText != null) {
            IconButton secondaryActionButton = view.findViewById(R.id.popup_secondary_action_button);
            secondaryActionButton.setText(secondaryActionText);
            secondaryActionButton.setVisibility(View.VISIBLE);
            secondaryActionButton.setOnClickListener((secondaryAction) -> {
                // Same flow as the primary button, using the ACTION_2 code.
                doAction(fragmentArgs.getInt(ACTION_2, -1));
                dismiss();
            });
        } else {
            view.findViewById(R.id.popup_secondary_action_button).setVisibility(View.GONE);
        }

        // Quality spinner
        List<CharSequence> qualities = fragmentArgs.getCharSequenceArrayList(QUALITIES);
        // The builder always stores a qualities list, which may be empty, so the size check
        // decides whether the row appears.
        LinearLayout qualitySpinnerRow = view.findViewById(R.id.quality_layout);
        qualitySpinner  = view.findViewById(R.id.quality_spinner);
        if (qualities != null && qualities.size() > 0) {
            final OfflineDialogSpinnerAdapter qualitiesAdapter = new OfflineDialogSpinnerAdapter(qualities) {
                // Colours each row by isEnabled, so disabled entries are drawn in the disabled
                // colour in both the closed spinner and its dropdown.
                private View setTextColor(int position, View view) {
                    if (view != null) {
                        int color = isEnabled(position) ? R.color.primary_text : R.color.disabled_text;
                        ((TextView) view).setTextColor(view.getContext().getResources().getColor(color));
                    }
                    return view;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return setTextColor(position, super.getDropDownView(position, convertView, parent));
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return setTextColor(position, super.getView(position, convertView, parent));
                }
                // Positions 0 and 1 take their enabled state from the two disable flags in the
                // arguments. Any further position keeps the base adapter's answer.
                @Override
                public boolean isEnabled(int position) {
                    switch (position) {
                        case 0:
                            return !fragmentArgs.getBoolean(QUALITY_1_DIS, false);
                        case 1:
                            return !fragmentArgs.getBoolean(QUALITY_2_DIS, false);
                        default:
                            return super.isEnabled(position);
                    }
                }
            };

            qualitySpinner.setAdapter(qualitiesAdapter);
            // A single entry is always selected at 0, even when the stored selection is 1.
            int selectedQuality = qualities.size() == 1 ? 0 : fragmentArgs.getInt(QUALITY_SELECTION, 0);
            qualitySpinner.setSelection(selectedQuality);
            qualitySpinnerRow.setVisibility(View.VISIBLE);
        } else {
            qualitySpinnerRow.setVisibility(View.GONE);
        }

        // Language spinner - a single language is shown as the default selection and no language
        // is passed to the download then.
        ArrayList<String> languages = fragmentArgs.getStringArrayList(LANGUAGES);
        languageSpinner = view.findViewById(R.id.language_spinner);
        // The list comes from the argument Bundle. It is absent when the builder got null
        // languages, which hides the row.
        if (languages != null && languages.size() > 0) {
            // Rename the single language if exists to default_selection
            if (languages.size() == 1) {
                // A lone language is shown under the default-selection label. doAction then passes
                // null because the count is 1.
                languages.set(0, view.getContext().getResources().getString(R.string.default_selection));
            }
            // Entries are sorted in natural String order before display. The map step keeps each
            // value unchanged.
            final OfflineDialogSpinnerAdapter languageAdapter =
                    new OfflineDialogSpinnerAdapter<String>((List<String>) languages.stream().sorted(String::compareTo).map((String lang) ->
                            lang).collect(Collectors.toList()));
            languageSpinner.setAdapter(languageAdapter);
            view.findViewById(R.id.language_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.language_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Bound in onViewCreated and read by doAction when a button is clicked.
     */
    private Spinner languageSpinner;
    private Spinner qualitySpinner;
    private Playable playable;

    /**
     * -1 matches the default used by every getInt lookup of an action code and the builder
     * defaults. An unset action therefore does nothing.
     */
    public static final int ACTION_DO_NOTHING = -1;
    public static final int ACTION_DOWNLOAD = 0;

    /**
     * Collects dialog settings through chained setters and turns them into a fragment with one
     * argument Bundle. Fields left unset stay null or hold their defaults, and null texts hide
     * their views.
     */
    private static class OfflineDialogBuilder {

        private CharSequence titleText;
        private CharSequence descriptionText;
        private CharSequence action1ButtonText;
        private CharSequence cancelButtonText;
        private CharSequence action2ButtonText;

        /**
         * Both actions default to ACTION_DO_NOTHING, so a button given only a text just closes the
         * dialog.
         */
        private int action1 = ACTION_DO_NOTHING;
        private int action2 = ACTION_DO_NOTHING;
        private List languages;

        /**
         * Index into the qualities list built in build(). The quality flags refer to positions 0
         * and 1 of that list.
         */
        private int selectedQuality = 0;
        private boolean quality1Disabled = false;

        private boolean quality2Disabled = false;
        private CharSequence quality1Text;
        private CharSequence quality2Text;

        private Playable playable;

        private OfflineDialogBuilder setTitleText(CharSequence titleText) {
            this.titleText = titleText;
            return this;
        }

        private OfflineDialogBuilder setDescriptionText(CharSequence descriptionText) {
            this.descriptionText = descriptionText;
            return this;
        }

        private OfflineDialogBuilder setAction1ButtonText(CharSequence action1ButtonText) {
            this.action1ButtonText = action1ButtonText;
            return this;
        }

        private OfflineDialogBuilder setCancelButtonText(CharSequence cancelButtonText) {
            this.cancelButtonText = cancelButtonText;
            return this;
        }

        public OfflineDialogBuilder setPlayable(Playable playable) {
            this.playable = playable;
            return this;
        }

        private OfflineDialogBuilder setSelectedQuality(int index) {
            this.selectedQuality = index;
            return this;
        }

        private OfflineDialogBuilder setQuality1Text(CharSequence quality1Text) {
            this.quality1Text = quality1Text;
            return this;
        }

        private OfflineDialogBuilder setQuality2Text(CharSequence quality2Text) {
            this.quality2Text = quality2Text;
            return this;
        }

        private OfflineDialogBuilder setQuality1Disabled(boolean disabled) {
            this.quality1Disabled = disabled;
            return this;
        }

        private OfflineDialogBuilder setQuality2Disabled(boolean disabled) {
            this.quality2Disabled = disabled;
            return this;
        }

        private OfflineDialogBuilder setAction1(int action1) {
            this.action1 = action1;
            return this;
        }

        private OfflineDialogBuilder setAction2(int action2) {
            this.action2 = action2;
            return this;
        }

        private OfflineDialogBuilder setAction2ButtonText(CharSequence secondaryActionButtonText) {
            this.action2ButtonText = secondaryActionButtonText;
            return this;
        }

        private OfflineDialogBuilder setLanguages(List audioLanguagesForSelected) {
            this.languages = audioLanguagesForSelected;
            return this;
        }

        /**
         * Creates the fragment and its Bundle. It throws IllegalArgumentException unless the
         * playable can be stored as a Parcelable or a Serializable, and a null playable fails the
         * same way.
         */
        private OfflineDialog build() {
            OfflineDialog fragment = new OfflineDialog();
            Bundle arguments = new Bundle();

            arguments.putCharSequence(TITLE_TEXT, titleText);
            arguments.putCharSequence(DESCRIPTION_TEXT, descriptionText);
            arguments.putCharSequence(CANCEL, cancelButtonText);
            arguments.putCharSequence(ACTION_1_TEXT, action1ButtonText);
            arguments.putCharSequence(ACTION_2_TEXT, action2ButtonText);

            // Null quality texts are skipped. If only quality2Text were set it would move to
            // position 0 and take the QUALITY_1_DIS flag.
            ArrayList<CharSequence> qualities = new ArrayList<>();
            if (quality1Text != null) {
                qualities.add(quality1Text);
            }
            if (quality2Text != null) {
                qualities.add(quality2Text);
            }
            arguments.putCharSequenceArrayList(QUALITIES, qualities);

            // The list is copied into an ArrayList because putStringArrayList needs that type.
            if (languages != null) {
                arguments.putStringArrayList(LANGUAGES, new ArrayList<>(languages));
            }
            // Parcelable is checked first, so a type that is both is stored as a Parcelable.
            // onViewCreated reads it back with a plain get either way.
            if (playable instanceof Parcelable) {
                Parcelable parcelable = (Parcelable) playable;
                arguments.putParcelable(PLAYABLE_OBJ, parcelable);
            } else if (playable instanceof Serializable) {
                Serializable serializable = (Serializable) playable;
                arguments.putSerializable(PLAYABLE_OBJ, serializable);
            } else {
                throw new IllegalArgumentException("Playable must be either Serializable or Parcelable");
            }

            // Action codes and quality settings are always written, so onViewCreated finds them
            // even when they hold their defaults.
            arguments.putInt(ACTION_1, action1);
            arguments.putInt(ACTION_2, action2);
            arguments.putInt(QUALITY_SELECTION, selectedQuality);
            arguments.putBoolean(QUALITY_1_DIS, quality1Disabled);
            arguments.putBoolean(QUALITY_2_DIS, quality2Disabled);
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
