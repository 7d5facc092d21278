package com.welvofen.privirel.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.UpdateManager;
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ng.ui.InformationDialogFragment;
import com.welvofen.privirel.ng.ui.epg.EpgFragment;
import com.welvofen.privirel.ng.ui.frontpage.FrontpagePager;
import com.welvofen.privirel.ng.ui.frontpage.content.BulletinsFragment;
import com.welvofen.privirel.ng.ui.intro.AitioIntroActivity;
import com.welvofen.privirel.ng.ui.livetv.LiveChannelListFragment;
import com.welvofen.privirel.ng.ui.login.TutorialFragment;
import com.welvofen.privirel.ng.ui.mediamorph.BlockFragment;
import com.welvofen.privirel.ng.ui.notifications.PrivirelFirebaseMessagingService;
import com.welvofen.privirel.ng.ui.offline.OfflineFragment;
import com.welvofen.privirel.ng.ui.onboarding.OnboardingActivity;
import com.welvofen.privirel.ng.ui.promo.EVVPromoFragment;
import com.welvofen.privirel.ng.ui.recordings.RecordingsFragment2;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionsFragment;
import com.welvofen.privirel.ng.ui.vod.katsomo.KatsomoNavigationFragment;
import com.welvofen.privirel.player.PlayerHelper;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.RestProgram;

/**
 * The launcher and home screen. Shows one tab at a time in its main container, chosen by the
 * "goto_tab" extra or the drawer: 0 home, 1 EPG, 2 live TV, 3 recordings, 4 rental, 5 Ruutu,
 * 9 Viaplay, 10 downloads, 11 subscriptions. The tab fragments read their own extras (EPG channel,
 * recordings folder and program) from this activity's intent.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    private static final String KEY_SELECTED_TAB = "selected_tab";
    private static final String TAB_FRAGMENT_TAG = "tab_fragment";
    /** Request codes UpdateManager starts the Play update flows with. */
    private static final int REQUEST_FLEXIBLE_UPDATE = 23746;
    private static final int REQUEST_IMMEDIATE_UPDATE = 23747;

    private UpdateManager updateManager;
    /**
     * -1 means no tab has been built yet. In that case handleIntent builds the home tab even
     * without "goto_tab".
     */
    private int selectedTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.main_drawer);
        // Gets the saved state so it can read back what saveState stored.
        updateManager = new UpdateManager(this, savedInstanceState);

        if (savedInstanceState != null) {
            // The fragment manager restores the tab fragment itself. Only the index is read back,
            // and the intent is not handled again, so its extras do not reopen players or dialogs.
            selectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB, 0);
            return;
        }

        // Onboarding comes first. This activity finishes without building any tab.
        if (OnboardingActivity.shouldShow(this)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        if (showAitioIntro()) {
            finish();
            return;
        }

        handleIntent(getIntent());

        if (EVVPromoFragment.shouldShow(this)) {
            new EVVPromoFragment().show(getSupportFragmentManager(), "evv_promo");
        }
        if (TutorialFragment.shouldShow()) {
            new TutorialFragment().show(getSupportFragmentManager(), "tutorial");
        }
    }

    /**
     * The intro returns here when it is done, so it is shown only once.
     */
    private boolean showAitioIntro() {
        SharedPreferences prefs = getSharedPreferences("aitio_intro", MODE_PRIVATE);
        if (prefs.getBoolean("shown", false) || !AitioIntroActivity.shouldShow(this)) {
            return false;
        }
        // The flag is written before the intro starts, so the intro is never shown twice, even if
        // it is left early.
        prefs.edit().putBoolean("shown", true).apply();
        startActivity(new Intent(this, AitioIntroActivity.class));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tab fragments read their extras from getIntent(), so the new intent must replace the
        // old one before the tab is rebuilt.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        FragmentManager fm = getSupportFragmentManager();

        if (intent.getBooleanExtra("clear_backstack", false)) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A new "goto_tab" always builds the tab again, so that it reads the new extras.
        if (intent.hasExtra("goto_tab") || selectedTab == -1) {
            // A missing or unknown tab number shows the home tab.
            selectTab(intent.getIntExtra("goto_tab", 0), true);
        }

        // Large screens show program details over the EPG tab.
        if (intent.getBooleanExtra("program_details_pane", false) && intent.hasExtra("program_id")) {
            long programId = intent.getLongExtra("program_id", 0);
            // These extras are removed once handled, so a later read of this intent does not open
            // the details again.
            intent.removeExtra("program_id");
            intent.removeExtra("program_details_pane");
            RecordingUtil.openDetails(true, this, programId, (RestProgram) null, true, fm);
        }
        if (intent.hasExtra("channel_id")) {
            int channelId = intent.getIntExtra("channel_id", -1);
            intent.removeExtra("channel_id");
            openLiveChannel(channelId);
        }
        if (intent.getBooleanExtra("bulletins", false)) {
            BulletinsFragment.showBulletins(intent.getStringExtra("bulletin_id"), this, fm, null);
        }
        if (intent.hasExtra("quota_message_title")) {
            DialogUtil.displayQuotaDialog(fm, intent.getStringExtra("quota_message_title"),
                    intent.getStringExtra("quota_message_text"), false);
        }
        if (intent.getBooleanExtra("display_reminder_list", false)) {
            startActivity(GenericDialogFragmentActivity.getReminders(this));
        }
        if (intent.getBooleanExtra("deep_link_activated", false)) {
            String title = intent.getStringExtra("deep_link_info_title");
            String text = intent.getStringExtra("deep_link_info_text");
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(text)) {
                InformationDialogFragment.createDialog(title, text).show(fm, "deep_link_info");
            }
        }
        // Extras of a tapped push notification.
        if (intent.hasExtra("type")) {
            PrivirelFirebaseMessagingService.handleNotificationIntent(this, intent);
        }
    }

    /**
     * Plays the channel live, or tells why it cannot be watched. Waits for the channel list when
     * it has not been loaded yet.
     */
    private void openLiveChannel(int channelId) {
        // Returns null while the channel list is not loaded. The listener then calls this method
        // again once the list arrives, unless the activity is finishing. If the list fails to
        // load, the channel is not opened.
        Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(channelId,
                new ChannelManager.ChannelListListener() {
                    @Override
                    public void onChannelListAvailable() {
                        if (!isFinishing()) {
                            openLiveChannel(channelId);
                        }
                    }

                    @Override
                    public void onChannelListError() {
                    }
                });
        if (channel == null) {
            return;
        }
        if (channel.hasLiveTvAccess()) {
            PlayerHelper.openLiveStreamPlayer(channel, this);
        } else {
            DialogUtil.displayLiveChannelNotPlayableMessage(channel, this);
        }
    }

    @Override
    protected void openTab(int tab) {
        selectTab(tab, false);
    }

    private void selectTab(int tab, boolean rebuild) {
        // rebuild forces a new fragment even for the tab already shown.
        if (tab == selectedTab && !rebuild) {
            return;
        }
        Fragment fragment = createTabFragment(tab);
        // An unknown number falls back to home and is logged, so selectedTab always names a tab
        // that exists.
        if (fragment == null) {
            Utility.Log.w(TAG, "selectTab: unknown tab " + tab + ", showing home");
            tab = 0;
            fragment = createTabFragment(tab);
        }
        selectedTab = tab;

        PrivirelApplication app = PrivirelApplication.getInstance();
        // Only these tabs set a content category. The others leave the previous category as it
        // was.
        switch (tab) {
            case 2:
                app.setSelectedContentCategory(PrivirelApplication.ContentCategory.Live);
                break;
            case 3:
                app.setSelectedContentCategory(PrivirelApplication.ContentCategory.Recordings);
                break;
            case 4:
                app.setSelectedContentCategory(PrivirelApplication.ContentCategory.Rental);
                break;
            case 5:
                app.setSelectedContentCategory(PrivirelApplication.ContentCategory.Ruutu);
                break;
            case 9:
                app.setSelectedContentCategory(PrivirelApplication.ContentCategory.Evv);
                break;
            default:
                break;
        }

        // Pages pushed over the previous tab, like subscription details on phones, are dropped.
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The tab is not added to the back stack, so back from any tab leaves the activity instead
        // of returning to the previous tab.
        fm.beginTransaction()
                .replace(R.id.main, fragment, TAB_FRAGMENT_TAG)
                .commit();
        displayHomeAsUp(false);
    }

    private Fragment createTabFragment(int tab) {
        switch (tab) {
            case 0:
                return new FrontpagePager();
            case 1:
                return new EpgFragment();
            case 2:
                return LiveChannelListFragment.newMyChannelsInstance(false, null);
            case 3:
                return new RecordingsFragment2();
            case 4:
                return createBlockFragment("static://rentalpage");
            case 5: {
                Bundle args = new Bundle();
                args.putLong("svod_product_id", 9223372036854775806L);
                Fragment fragment = new KatsomoNavigationFragment();
                fragment.setArguments(args);
                return fragment;
            }
            case 9:
                return createBlockFragment("static://evv");
            case 10:
                return new OfflineFragment();
            case 11:
                return new SubscriptionsFragment();
            default:
                return null;
        }
    }

    private Fragment createBlockFragment(String viewKey) {
        Bundle args = new Bundle();
        args.putString("view", viewKey);
        // The page name is looked up from the same view key the fragment receives.
        args.putString("page", ViewDefinitionManager.getPageName(this, viewKey));
        Fragment fragment = new BlockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getSelectedTab() {
        return selectedTab;
    }

    @Override
    public boolean offlineFragmentActive() {
        // Tab 10 is downloads.
        return selectedTab == 10;
    }

    public void doVersionCheck() {
        updateManager.checkForUpdates(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMMEDIATE_UPDATE && resultCode != RESULT_OK) {
            // The immediate flow is used only for a required update; the app is not used without it.
            Utility.Log.w(TAG, "Required update not installed, result " + resultCode);
            finish();
        } else if (requestCode == REQUEST_FLEXIBLE_UPDATE) {
            Utility.Log.d(TAG, "Optional update flow ended, result " + resultCode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_TAB, selectedTab);
        updateManager.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updateManager.stop();
    }
}
