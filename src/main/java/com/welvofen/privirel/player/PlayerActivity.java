/*
 * Hosts a single PlayerFragment in player_container and feeds it what to play through the
 * application's shared CurrentPlayContent. Each intent carries one of four things: a playlist, a
 * program that must first become a recording through TimerManager, an error to show, or a
 * reinitialize action. The skipBookmarkCheck, startNewPlaylist and container values go to the
 * fragment as arguments and are saved across recreation. The fragment is detached in onStop and
 * reattached or rebuilt in onResumeFragments. Errors end in a popup, a geo-block dialog, or a
 * process restart for generic DRM errors.
 */
package com.welvofen.privirel.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerOperationResult;
import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jakewharton.processphoenix.ProcessPhoenix;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Collections;

import privirel.model.CredentialManager;
import privirel.model.Utility.Log;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;

public class PlayerActivity extends AppCompatActivity implements PlayerUIListener, PlayerInterface {

    private static final String TAG = PlayerActivity.class.getSimpleName();

    /**
     * Holds the pending timer subscription. It is disposed and replaced in onStop, so a timer
     * result arriving after stop is dropped; onRestart then re-reads the intent to request it
     * again.
     */
    private CompositeDisposable disposables;
    /**
     * Passed to the first fragment as given, then set to true. Every later fragment built by
     * initPlayerFragment therefore skips the bookmark check.
     */
    private boolean skipBookmarkCheck = false;
    /**
     * True while the next fragment should start a fresh playlist. It is cleared after each
     * fragment creation or resume, so only the first one does.
     */
    private boolean startNewPlaylist = true;
    /**
     * Set while a program is waiting to become a recording. While it is true, onResumeFragments
     * creates no fragment.
     */
    private boolean delayPlayback;
    /**
     * Lets a timer result that arrives while paused skip fragment creation. onResumeFragments then
     * creates the fragment, because delayPlayback is false by then.
     */
    private boolean isPaused = false;
    private PopupWindow popup = null;
    /**
     * Taken from the background_playable extra of a plain playlist intent. It is not saved in
     * instance state.
     */
    private boolean backgroundPlayable;
    private Container container;

    /**
     * Restarts the whole process with the same intent and counts the restarts in its restart_count
     * extra. onError stops doing this after three restarts.
     */
    private void fixDrm() {
        Log.d(TAG, "drm broken!");
        Intent intent = this.getIntent();
        intent.putExtra("restart_count", intent.getIntExtra("restart_count", 0) + 1);
        ProcessPhoenix.triggerRebirth(this, intent);
    }

    /**
     * Adds a new PlayerFragment with the current flags as arguments. The commit is asynchronous,
     * so findFragmentById may not see the fragment right after this returns.
     */
    private void initPlayerFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("skip_bookmark_check", skipBookmarkCheck);
        skipBookmarkCheck = true;
        bundle.putBoolean("key_start_new_playlist", startNewPlaylist);
        bundle.putSerializable("container", container);
        Fragment contentFragment = new PlayerFragment();
        contentFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.player_container, contentFragment);
        ft.commit();

        startNewPlaylist = false;
    }

    private void readIntentExtras(Intent intent) {
        Log.d(TAG, "readIntentExtras");
        if (intent != null) {
            // The extras need the app's class loader so the Playlist and Program parcelables can
            // be rebuilt.
            intent.setExtrasClassLoader(Playlist.class.getClassLoader());
            if (intent.hasExtra("key_program")) {
                delayPlayback = true;
                Program program = intent.getParcelableExtra("key_program");

                // Adds a timer for the program and completes the Single from TimerManager's
                // callback. The subscription is kept in disposables, so stopping the activity
                // cancels the wait.
                disposables.add(
                        Single.create((e) ->
                                TimerManager.getInstance().addTimer(program, 0, (given) -> e.onSuccess(given), "player-view"))
                        .subscribe((r) -> {
                                TimerOperationResult timerOperationResult = (TimerOperationResult) r;
                                // An already existing timer counts as success. The recording is
                                // looked up by program id; if it is not yet visible, one is built
                                // from the program itself.
                                if(timerOperationResult.isSuccess() || timerOperationResult.isError("already_exists")) {
                                    Recording recording = TimerManager.getInstance().getTimer(program.getProgramId());
                                    if(recording == null) {
                                        Log.w(TAG, "replication delay problem. converting recording to program, this might not work");
                                        recording = new Recording(program);
                                    }
                                    final Playlist playlist = new Playlist(Collections.singletonList(recording));
                                    startNewPlaylist = true;
                                    CurrentPlayContent newContent = new CurrentPlayContent(playlist);
                                    ((PrivirelApplication)PrivirelApplication.getInstance()).setPlayContent(newContent);
                                    delayPlayback = false;
                                    // If the activity is paused, the next onResumeFragments
                                    // creates the fragment instead, because delayPlayback is now
                                    // false.
                                    if(!isPaused) {
                                        initPlayerFragment();
                                    }
                                } else if(timerOperationResult.isError("already_ended")) {
                                    // Both failure popups finish the activity when dismissed. Any
                                    // other timer result shows nothing and leaves delayPlayback
                                    // true, so no fragment is created.
                                    ErrorPopup.showErrorPopup(this, R.string.error_popup_timer_add_failed, R.string.error_program_has_already_ended, null, this::finish);
                                } else if(timerOperationResult.isError(507)) {
                                    ErrorPopup.showErrorPopup(this, R.string.error_popup_timer_add_failed, R.string.error_popup_quota_exceeded, null, this::finish);
                                }
                        }));
            } else if (intent.hasExtra("key_error")) {
                Log.d(TAG, "received Intent calling onError");
                onError((PlayerError) intent.getSerializableExtra("key_error"),
                        intent.getStringExtra("key_error_data"));
            } else if("action_reinitialize".equals(intent.getAction())) {
                reinitialize();
            } else {
                // A plain playlist launch. Missing extras default to skip=false, new playlist=true
                // and background=false.
                Playlist playlist = intent.getParcelableExtra("playlist");
                skipBookmarkCheck = intent.getBooleanExtra("skip_bookmark_check", false);
                startNewPlaylist = intent.getBooleanExtra("key_start_new_playlist", true);
                container = (Container) intent.getSerializableExtra("container");
                backgroundPlayable = intent.getBooleanExtra("background_playable", false);
                Log.d(TAG, "readIntentExtras backgroundPlayable " + backgroundPlayable);
                // When the intent does not start a new playlist, the shared CurrentPlayContent is
                // kept as it is and the playlist extra is ignored.
                if(startNewPlaylist) {
                    CurrentPlayContent newContent = new CurrentPlayContent(playlist);
                    ((PrivirelApplication)PrivirelApplication.getInstance()).setPlayContent(newContent);
                }
            }
        }
    }

    /**
     * Clears the shared play content only when no cast session is playing (no client, or a status
     * of unknown or idle) and the player service is not running. Casting and background playback
     * therefore keep their content.
     */
    private void resetPlayContent() {
        CastSession castSession = CastConnectionManager.getInstance().getCurrentCastSession();
        RemoteMediaClient client = null;
        if(castSession != null) {
            client = castSession.getRemoteMediaClient();
        }
        // only set to null if not casting
        int state = MediaStatus.PLAYER_STATE_UNKNOWN;
        if(client != null && client.getMediaStatus() != null) {
            state = client.getMediaStatus().getPlayerState();
        }
        if((state == MediaStatus.PLAYER_STATE_UNKNOWN || state == MediaStatus.PLAYER_STATE_IDLE) && !PlayerUtility.playerServiceRunning(this)) {
            ((PrivirelApplication) PrivirelApplication.getInstance()).setPlayContent(null);
        }
    }

    /**
     * Force Activity to update its locale
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration));
    }

    /**
     * Force context to update its locale
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's current locale before the activity uses it for
        // resources.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    public void finished() {
        // Called when playback ends: the play content is reset first, then the activity finishes.
        Log.d(TAG, "finished");
        resetPlayContent();
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // super goes first, so the back press is handled before the play content may be cleared.
        super.onBackPressed();
        resetPlayContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        disposables = new CompositeDisposable();

        Intent in = getIntent();
        // The intent is read before the layout is set. The fragment itself is created later, in
        // onResumeFragments.
        readIntentExtras(in);

        int orientation = ((PrivirelApplication)PrivirelApplication.getInstance()).getSettingsManager().getSettings().getLockedOrientation();
        // A locked orientation of 0 keeps the default. A value of 2 locks sensor landscape, and
        // any other nonzero value locks sensor portrait.
        if(orientation != 0) {
            setRequestedOrientation(orientation == 2 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.player_view);
    }

    @Override
    public void onError(PlayerError error, String errorData) {
        // Errors that arrive while finishing are ignored, so no popup opens on a closing activity.
        if(isFinishing()) {
            return;
        }

        PlayerUtility.ErrorInfo parsedError = PlayerUtility.convertError(this, error, errorData);
        // Generic DRM errors restart the process at most three times: with restart_count 0, 1 or 2
        // it restarts, and at 3 the popup is shown instead.
        if(parsedError.errorId == R.string.error_popup_drm_generic_error && getIntent().getIntExtra("restart_count", 0) < 3) {
            fixDrm();
            return;
        }

        // For geo-block errors, the data is read as JSON with allowCountry and reason. A Finland
        // country block for a user who is not strongly authenticated gets the geo-block dialog
        // instead of the popup. A missing field or a value that is not an object is caught and
        // falls through to the popup.
        if(error == PlayerError.GEOBLOCK && errorData != null) {
            JsonElement je = JsonParser.parseString(errorData);
            try {
                JsonObject jo = je.getAsJsonObject();
                String countryCode = jo.get("allowCountry").getAsString();
                String reason = jo.get("reason").getAsString();
                if("FI".equals(countryCode) && "country".equals(reason) && !CredentialManager.getInstance(this).isStronglyAuthenticated()) {
                    GeoBlockErrorDialog dialog = GeoBlockErrorDialog.Companion.newInstance(parsedError.titleId, parsedError.errorId, true);
                    dialog.show(getSupportFragmentManager(), GeoBlockErrorDialog.Companion.getTAG());
                    return;
                }
            } catch(Exception e) {
            }
        }

        // Dismissing the popup finishes the activity. If the player service is running and the
        // fragment is still in place, the service is stopped as well.
        ErrorPopup popup = new ErrorPopup(this, parsedError.titleId, parsedError.errorId, R.drawable.ic_error, new ErrorPopup.ConfirmationDialogListener() {
            @Override
            public void confirmationDialogDismissed() {
                finish();
                if (PlayerUtility.playerServiceRunning(PlayerActivity.this)) {
                    PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_container);
                    if (playerFragment != null) {
                        Log.d(TAG, "closing PlayerService");
                        stopService(new Intent(PlayerActivity.this, PlayerService.class));
                    }
                }
            }
        });
        if(parsedError.formattedErrorText != null) {
            popup.setErrorText(parsedError.formattedErrorText);
        }
        popup.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.player_container);
        boolean retValue = false;
        // The fragment gets the first chance at each key press. Keys it does not handle go to the
        // default handling.
        if(fragment instanceof PlayerFragment) {
            retValue = ((PlayerFragment) fragment).handleKeyDown(keyCode);
        }
            return retValue || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.player_container);
        boolean retValue = false;
        if(fragment instanceof PlayerFragment) {
            retValue = ((PlayerFragment) fragment).handleMediaKeys(keyCode);
        }
        // Releases of the volume keys are reported as handled even when the fragment ignores them,
        // so they never reach super.onKeyUp.
        retValue = retValue ||
                   keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                   keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;

        return retValue || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first, so later getIntent reads see it, such as restart_count
        // in onError and the re-read in onRestart.
        setIntent(intent);
        readIntentExtras(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the values written in onSaveInstanceState, with the same defaults a fresh
        // intent would give.
        skipBookmarkCheck = savedInstanceState.getBoolean("skip_bookmark_check",false);
        startNewPlaylist = savedInstanceState.getBoolean("key_start_new_playlist", true);
        container = (Container) savedInstanceState.getSerializable("container");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A timer request dropped in onStop is requested again so the pending playback can start.
        if(delayPlayback) {
            readIntentExtras(getIntent());
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        isPaused = false;
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.player_container);
        if(fragment == null) {
            if(!delayPlayback) {
                initPlayerFragment();
            } else {
                // While a timer is pending, returning here also skips the popup dismissal below.
                return;
            }
        } else {
            boolean liveTvRunning = false;
            boolean recreateFragment = false;

            final CurrentPlayContent currentPlayContent = ((PrivirelApplication)PrivirelApplication.getInstance()).getPlayContent();
            if(currentPlayContent != null && currentPlayContent.getPlaylistSize() > 0) {
                final Playable playable = currentPlayContent.getCurrentPlayable();

                // Only live TV content can force a rebuild: when the fragment plays a different
                // channel from the shared content's current item, or has no playable.
                if(PlayerUtility.isLiveTvContent(playable)) {
                    liveTvRunning = true;
                    // recreate the fragment if it shows a different channel
                    Playable fPlayable = ((PlayerFragment) fragment).getCurrentPlayable();

                    if(fPlayable == null || !TextUtils.equals(fPlayable.getContentId(), playable.getContentId())) {
                        recreateFragment = true;
                    }
                }
            }

            if(liveTvRunning && recreateFragment) {
                final Bundle bundle = new Bundle();
                // The rebuilt fragment gets only the new-playlist flag, not skip_bookmark_check or
                // container.
                bundle.putBoolean("key_start_new_playlist", startNewPlaylist);
                Fragment contentFragment = new PlayerFragment();
                contentFragment.setArguments(bundle);

                final FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.player_container, contentFragment);
                ft.commit();
            } else {
                // The arguments bundle is updated in place. Fragments created by this activity
                // always have arguments set.
                fragment.getArguments().putBoolean("key_start_new_playlist", startNewPlaylist);
                fragment.getArguments().putBoolean("skip_bookmark_check", skipBookmarkCheck);
                fragment.getArguments().putSerializable("container", container);
                // A fragment detached in onStop is attached again, which rebuilds its view so it
                // reads the updated arguments.
                if (fragment.isDetached()) {
                    final FragmentTransaction ft = fm.beginTransaction();
                    ft.attach(fragment);
                    ft.commit();
                } else {
                    // we need to hide controls for live tv in Activity
                    if(liveTvRunning) {
                        ((PlayerFragment)fragment).hideControls();
                    }
                }
            }
            // Cleared after each resume, so a later resume does not start the playlist over.
            startNewPlaylist = false;
        }

        if(popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("skip_bookmark_check", skipBookmarkCheck);
        outState.putBoolean("key_start_new_playlist", startNewPlaylist);
        outState.putSerializable("container", container);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop: called");
        final FragmentManager fm = getSupportFragmentManager();
        // Detaching tears down the fragment's view while keeping the instance.
        // commitAllowingStateLoss is used because the state may already have been saved at this
        // point.
        Fragment fragment = fm.findFragmentById(R.id.player_container);
        if(fragment != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.detach(fragment);
            ft.commitAllowingStateLoss();
        }
        super.onStop();
        // Drops any pending timer request. A disposed CompositeDisposable would dispose every
        // later addition at once, hence the fresh instance.
        disposables.dispose();
        disposables = new CompositeDisposable();
    }

    @Override
    public void reinitialize() {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentById(R.id.player_container);
        FragmentTransaction ft = fm.beginTransaction();
        ft.detach(fragment);
        ft.commit();
        ft = fm.beginTransaction();
        ft.attach(fragment);
        ft.commit();
    }

    public boolean shouldPlayInBackground() {
        // After recreation without a new intent this is false, since the value is not restored
        // from saved state.
        return backgroundPlayable;
    }
}
