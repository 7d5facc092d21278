package com.welvofen.privirel.ng.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.navigation.NavigationView;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.livetv.LiveChannelListFragmentTest;
import com.welvofen.privirel.ng.ui.mediamorph.ContentPagesTest;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableDetailsActivity;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivityTest;
import com.welvofen.privirel.player.PlayerActivity;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.player.model.OfflineVideoModel;
import com.welvofen.privirel.player.model.VideoModelFactory;
import com.welvofen.privirel.player.offline.OfflinePlayable;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import privirel.ng.data.Playable;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Plays Android's part for the services the app started: creates each once and hands it the intent. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Waits for the condition while the app's started services run. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        Wait.until(() -> {
            try {
                runStartedServices();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return condition.getAsBoolean();
        });
    }

    /** The device: a validated network, 4 GB free where the app keeps its downloads, a signed app; the user signed in. */
    private static void prepareDevice(String user, String password) throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            ShadowStatFs.registerStats(dir, 2_000_000, 1_000_000, 1_000_000);
        }
        LiveChannelListFragmentTest.signApp();
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as(user, password);
    }

    /** Taps the download button, which asks for the sizes and languages; OK in that dialog starts the download. */
    private static Dialog startDownload(Activity details) throws Exception {
        Wait.until(() -> details.findViewById(R.id.download) != null && details.findViewById(R.id.download).isShown());
        details.findViewById(R.id.download).performClick();
        return pressOk(((FragmentActivity) details).getSupportFragmentManager(), "DownloadStartDialog");
    }

    /** Waits for the dialog with this tag and presses its OK button. */
    private static Dialog pressOk(FragmentManager fragments, String tag) throws Exception {
        Wait.until(() -> fragments.findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) fragments.findFragmentByTag(tag)).requireDialog();
        dialog.findViewById(R.id.popup_ok_button).performClick();
        return dialog;
    }

    @Test
    public void downloadedTitleIsListedInTheDownloadsTabPlaysAndCanBeRemoved() throws Exception {
        prepareDevice("olli", "olli-pass");
        MainActivity main = (MainActivity) AppStart.launch();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_rental, 0);
        View page = main.getWindow().getDecorView();
        Wait.until(() -> Views.withText(page, "The Long Harbour") != null);
        Views.tap(Views.withText(page, "The Long Harbour"));
        Activity details = Robolectric.buildActivity(WatchableDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        startDownload(details);

        // The licence registered this device; the finished download was reported from it.
        List<String> reported = StandIn.server().downloads.reported;
        waitFor(() -> reported.contains("olli/1001"));
        PrivirelDownloadManager downloads = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        Wait.until(() -> downloads.getLicenseValidity(downloads.getDownloads().get("1001")) > 47 * 3600);

        menu.performIdentifierAction(R.id.nav_downloads, 0);
        Wait.until(() -> Views.withText(page, "The Long Harbour") != null);
        // Its play button (shown while the licence is valid) plays the stored download (OfflineVideoModel).
        main.findViewById(R.id.offline_play_button).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
        Playable playing = PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable();
        assertTrue(VideoModelFactory.createVideoModel(playing) instanceof OfflineVideoModel);

        // A first tap on the status icon opens the row, the next offers removal.
        main.findViewById(R.id.offline_status_drawable).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.offline_status_drawable).performClick();
        pressOk(main.getSupportFragmentManager(), "ConfirmDeleteDialog");
        waitFor(() -> main.findViewById(R.id.no_offline_content_text).isShown());
        assertFalse(downloads.getDownloads().containsKey("1001"));
    }

    @Test
    public void aPlayerStartedForADownloadThatIsGoneTellsThatItCannotBeOpened() throws Exception {
        prepareDevice("olli", "olli-pass");
        MainActivity main = (MainActivity) AppStart.launch();
        // The player gets The Long Harbour to play from storage, as from the Downloads tab, but
        // there is no download of it.
        OfflinePlayable gone = new OfflinePlayable();
        gone.setContentId("1001");
        gone.setContentName("The Long Harbour");
        Intent play = new Intent(main, PlayerActivity.class).putExtra("playlist", new Playlist(Collections.singletonList(gone)));
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && Views.withText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The video could not be opened.") != null);
    }

    @Test
    public void aPhoneOverTheDeviceQuotaIsRefusedForItAndOfferedTheDevices() throws Exception {
        prepareDevice("anna", "anna-pass");
        Activity details = ContentPagesTest.openDetails(ContentPagesTest.openTab(R.id.nav_rental, "The Long Harbour"), "The Long Harbour");
        FragmentManager fragments = ((FragmentActivity) details).getSupportFragmentManager();
        PrivirelDownloadManager downloads = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        // Anna's phones download the title in turn, each removing it again, until one is refused: her quota of 3 is full.
        for (int phone = 1; ; phone++) {
            Settings.Secure.putString(details.getContentResolver(), Settings.Secure.ANDROID_ID, "anna-phone-" + phone);
            Dialog asked = startDownload(details);
            BooleanSupplier downloaded = () -> downloads.getDownloads().containsKey("1001")
                    && downloads.getDownloads().get("1001").state == Download.STATE_COMPLETED;
            // A refused licence request is tried again after one and two seconds before the app tells of it.
            waitFor(() -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return downloaded.getAsBoolean() || ShadowDialog.getLatestDialog() != asked;
            });
            if (!downloaded.getAsBoolean()) break;
            details.findViewById(R.id.download).performClick();
            pressOk(fragments, "ConfirmDeleteDialog");
            waitFor(() -> !downloads.getDownloads().containsKey("1001"));
        }
        // The refused phone gets the quota dialog, whose Devices button lists the registered phones.
        DialogFragment refused = (DialogFragment) fragments.findFragmentByTag("LicenseExceptionDialog");
        assertNotNull("no quota dialog", refused);
        refused.requireDialog().findViewById(R.id.popup_ok_button).performClick();
        Wait.until(() -> fragments.findFragmentByTag("DeviceListFragment") != null);
        View devices = ((DialogFragment) fragments.findFragmentByTag("DeviceListFragment")).requireDialog().getWindow().getDecorView();
        Wait.until(() -> Views.withText(devices, "anna-phone-1") != null);
        assertNotNull(Views.withText(devices, "Anna's tablet"));
    }

    @Test
    public void paidRentalDownloads() throws Exception {
        prepareDevice("ben", "ben-pass");
        View page = ContentPagesTest.openTab(R.id.nav_rental, "The Long Harbour");
        // Frost Line comes after The Long Harbour in the New films row, which scrolls along to it.
        View films = Views.withText(page, "The Long Harbour");
        while (!(films instanceof RecyclerView)) {
            films = (View) films.getParent();
        }
        View row = films;
        Wait.until(() -> {
            boolean shown = Views.withText(page, "Frost Line") != null;
            if (!shown) row.scrollBy(row.getWidth() / 2, 0);
            return shown;
        });
        Activity details = ContentPagesTest.openDetails(page, "Frost Line");
        // Ben rents it ("Rent HD " is the offer's text as the app builds it), paid this once.
        Activity purchase = PurchaseActivityTest.openPurchase(details);
        Wait.until(() -> Views.withText(purchase.getWindow().getDecorView(), "Rent HD ") != null);
        Views.tap(Views.withText(purchase.getWindow().getDecorView(), "Rent HD "));
        PurchaseActivityTest.payOnce(purchase);

        // The rental shows Download, and the download goes through to its report.
        startDownload(details);
        List<String> reported = StandIn.server().downloads.reported;
        waitFor(() -> reported.contains("ben/7002"));
    }
}
