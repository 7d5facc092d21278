/*
 * Draws the video player's overlay controls and turns touches on them into player actions; it
 * plays no media itself. The host hands it a PlayerControlInterface, a
 * PlayerFragment.PlayerPosition, a PlayerVolumeInterface and a PlayerViewListener through setters,
 * and the fragment reads state from and sends commands through them. Showing and hiding the bars
 * is a small state machine (VISIBLE, ANIMATING, HIDDEN) driven by runnables posted on the main
 * layout; hideMode picks which bars fade, and a nanosecond timestamp spaces out system bar
 * changes. Touches reach onTouch: control buttons are dispatched by view id, and other touches go
 * to gesture detectors where one finger scrubs position or volume, two fingers switch live
 * channels and a pinch asks for a new aspect ratio. The current playable comes from an Rx
 * subscription to the application's play content, made in onCreate or onStart and disposed in
 * onStop, and cast callbacks switch between the local and Chromecast layouts.
 */
package com.welvofen.privirel.player;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.ChromecastListener.SessionStatus;
import com.welvofen.privirel.cast.ChromecastListener.Volume;
import com.welvofen.privirel.ng.Constants;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.timer.ProgramTimerPopup;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.PointerManager;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.RestProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Every control wired up in onCreateView uses this fragment as its touch listener, and the
 * progress bar uses it as its seek listener, so onTouch and the seek callbacks below serve many
 * views at once.
 */
public class PlayerViewFragment extends Fragment implements Volume, SessionStatus, OnSeekBarChangeListener, View.OnTouchListener {
    private static final String TAG = "PlayerViewFragment";
    /**
     * Holds subscriptions started by next-video taps; onStop clears it so results arriving later
     * are not handled by a stopped fragment.
     */
    private final CompositeDisposable moveToNextVideoDisposable = new CompositeDisposable();
    /**
     * Stream volume limits captured from volumeHandler when a vertical scrub locks in;
     * onVolumeScrub offsets from the start value and clamps to the max.
     */
    private int mScrubMaxVolume;
    private int mScrubStartVolume;
    /**
     * Playback position in seconds when a scrub or progress-bar drag starts; both the seek target
     * and the "+/-" text are measured from it.
     */
    private int mScrubStartPosition;
    /**
     * Reset to -1 by onEndScrub, so each new scrub measures its first 5 s threshold from the live
     * playback position.
     */
    private int mScrubLatestJumpPosition = -1; // variable to keep track when to jump position
    /**
     * Signed offset in seconds written by onPositionScrub and read by scrubToPosition; the two
     * meet only through this field and mScrubStartPosition.
     */
    private int mScrubSeconds;
    /**
     * Wall-clock milliseconds when axis detection ran; isScrubTimeLongEnough compares against it.
     */
    private long mScrubStartTime;
    /**
     * Accumulated finger travel in pixels since the scrub locked in, subtracting scroll deltas for
     * position and adding them for volume.
     */
    private float mScrubDistance;
    /**
     * Raw travel summed before a scrub locks in, used only to decide between horizontal and
     * vertical; both are zeroed once the axis is chosen.
     */
    private float mInitialScrubDistanceX;
    private float mInitialScrubDistanceY;
    /**
     * True when the current scrub changes volume, false when it changes position; also selects
     * which bar hideControlsStopScrub fades.
     */
    private boolean mVerticalScrub;
    // The string representing the requested content type.
    private String contentType = null;
    /**
     * Tap time, running sum and count of seek-button presses; onTouch resets the sum and count
     * when more than 3000 ms pass between presses.
     */
    private long seekTapTime = 0;
    private int consecutiveSeekCount = 0;
    private int consecutiveSeek = 0;
    private View mPlayerControlUp;
    private View mPlayerControlBottom;
    private View mPlayerControlButtons;
    private View mPlayerVideoInfo;
    private SeekBar mProgressBar;
    private SeekBar mVolumeBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private TextView debugBitrate;
    private ProgressBar loadingIndicator;
    private boolean mIsScrubbing;
    private MediaRouteButton mediaRouteButton;
    private TextView mScrubSeekText;
    private View mainLayout;
    private PlayerControlInterface mPlayerControl;
    private PlayerViewListener playerViewListener;
    private PlayerVolumeInterface volumeHandler;
    private ImageView mPlayButton;
    private TextView castDevice;
    private ImageView castBgImage;
    private View recordButton;
    private TextView recordButtonText;
    private ImageView recordButtonIcon;
    private View autoplayControl;
    private TextView autoplayNotification;
    private TextView videoTitle;
    private TextView videoExtraInfo;
    private TextView videoDescription;
    private GestureDetectorCompat mGestureDetectorCompat;
    private PlayerFragment.PlayerPosition position;
    private ImageView closeButton;
    private ImageView liveChannelButton;
    private ImageView settingsButton;
    private View castButtonVisibilityGroup;
    private TextView nextVideoView;
    private View nextEpisodeButton;
    private ImageView orientationLock;
    private Rect[] originalOverlayPaddings;
    private SimpleDateFormat startTimeFormat;
    private CastStateListener castStateListener;
    private PointerManager pointerManager;
    private String bingeMode;
    private int currentOrientation;
    /**
     * Starts as VideoPlayer; Chromecast mode blocks every call to hideControls so the cast screen
     * stays up.
     */
    private UiFeatures currentUiMode = UiFeatures.VideoPlayer;
    private HideMode hideMode = HideMode.All;
    private ControlsState controlsState = ControlsState.VISIBLE;
    /**
     * First automatic hide after playback starts waits 7000 ms; updateProgressBar then drops it to
     * 500 ms for later hides.
     */
    private int normalControlHideDelay = 7000;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * System bar insets read from systemWindowHackView; it stays null until the layout listener
     * sees a nonzero padding.
     */
    private Rect systemUiPadding;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    private View systemWindowHackView = null;
    /**
     * Index order is back 30 s, back 5 min, forward 30 s, forward 5 min; entries 1 and 3 may be
     * null when the inflated layout lacks those buttons.
     */
    private TextView[] seekButtons = new TextView[4];
    /**
     * System.nanoTime() of the last show, hide or system bar change; hide paths wait until enough
     * time has passed since it before changing the layout again.
     */
    private long systemUiToggleTimestamp;
    private Disposable disposable;
    /**
     * Set when Cast button setup throws; updateUiState then keeps the route button gone for the
     * life of this view.
     */
    private boolean mediaRouteButtonInitFailed = false;
    private int previousBitrate = 0;
    /**
     * Set when the user taps the controls away while the autoplay panel is up, so periodic
     * progress updates do not pop the panel back; show_controls clears it.
     */
    private boolean autoplayNotificationDismissed = false;
    private Playable currentPlayable = null;
    /**
     * Shows the bars from HIDDEN: makes the system bars visible, re-applies inset paddings, then
     * makes the three overlay views visible once a zero-length animation ends.
     */
    private Runnable show_controls = new Runnable() {

        @Override
        public void run() {
            if (systemUiToggleTimestamp + 1200L <= System.nanoTime()
                    && controlsState == ControlsState.HIDDEN) {
                // A partial hide may have left hideMode at Top or Bottom; resetting it to All
                // before updateUiState lets the full button set be shown again.
                if (hideMode != HideMode.All) {
                    hideMode = HideMode.All;
                    updateUiState();
                }
                // ANIMATING makes removeControlCallbacks a no-op and blocks full hide requests
                // until onAnimationEnd sets VISIBLE.
                controlsState= ControlsState.ANIMATING;
                systemUiToggleTimestamp = System.nanoTime();
                setSystemUiVisibility(true);
                setOverlayPaddings(systemUiPadding);

                // Alpha 1 to 1 over 0 ms changes nothing visually; it exists so the visibility
                // changes run in onAnimationEnd, after the view has been through a layout pass.
                final Animation open = new AlphaAnimation(1.0f, 1.0f);
                open.setDuration(0);
                open.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        mPlayerControlUp.setVisibility(View.VISIBLE);
                        mPlayerControlBottom.setVisibility(View.VISIBLE);
                        mPlayerVideoInfo.setVisibility(View.VISIBLE);

                        TutorialManager.showTutorial(requireActivity(), orientationLock,
                                TutorialManager.TutorialId.PlayerOrientationLock,
                                R.string.orientation_lock_tutorial,
                                getResources().getDimensionPixelSize(R.dimen.tutorial_orientation_lock_width),
                                "player-view");

                        hideMode = HideMode.All;
                        autoplayNotificationDismissed = false;
                        // Passing false lets the autoplay panel show again even if it was
                        // dismissed before; autoplayNotificationDismissed is cleared just above
                        // for the same reason.
                        updateAutoplayControl(false);
                        // Live programmes change over time, so the title, times and record button
                        // are refreshed each time the controls appear.
                        if (PlayerUtility.isLiveTvContent(currentPlayable)) {
                            updateLiveInfo(currentPlayable);
                        }

                        controlsState = ControlsState.VISIBLE;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }


                    public void onAnimationStart(Animation animation) {
                    }
                });

                mPlayerControlUp.startAnimation(open);
                mPlayerControlBottom.startAnimation(open);
                mPlayerVideoInfo.startAnimation(open);
            }
        }
    };
    /**
     * Fades the bars chosen by hideMode over 500 ms, then sets all three overlay views GONE and
     * posts hideSystemBar, which finishes the move to HIDDEN.
     */
    private Runnable hide_controls = new Runnable() {

        @Override
        public void run() {
            // bail out if the system UI was toggled too recently or there is nothing to hide
            if (systemUiToggleTimestamp + 600000000L > System.nanoTime()
                    || !(controlsState == ControlsState.VISIBLE || hideMode != HideMode.All)) {
                return;
            }
            // Reaching here means either the controls are VISIBLE or a partial mode (Top or
            // Bottom) is set, which handleKeyDown and scrub handling use to fade one bar while the
            // rest are hidden; 600000000 ns is 600 ms.
            controlsState = ControlsState.ANIMATING;
            // The timestamp before this hide is kept so onAnimationEnd can measure how long ago
            // the system bars last changed.
            final long oldTimestamp = systemUiToggleTimestamp;
            systemUiToggleTimestamp = System.nanoTime();

            final Animation close = new AlphaAnimation(1.0f, 0);
            close.setDuration(500);
            close.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }


                public void onAnimationEnd(Animation animation) {
                    mPlayerControlUp.setVisibility(View.GONE);
                    mPlayerControlBottom.setVisibility(View.GONE);
                    mPlayerVideoInfo.setVisibility(View.GONE);

                    // Waits until 1200 ms have passed since the previous toggle before hiding the
                    // system bars; for example if 700 ms have passed, delay = max(1200 - 700, 0) =
                    // 500 ms, and after 1500 ms the delay is 0.
                    long delay = Math.max(1200 - ((System.nanoTime() - oldTimestamp) / 1000000), 0);
                    setOverlayPaddings(systemUiPadding);
                    if (hideMode != HideMode.All) {
                        hideMode = HideMode.All;
                        updateUiState();
                    }
                    // Controls stay ANIMATING until hideSystemBar runs and sets HIDDEN.
                    mainLayout.postDelayed(hideSystemBar, delay);
                }
            });
            // The autoplay panel disappears at once instead of fading with the bars.
            autoplayControl.setVisibility(View.GONE);
            // Top fades only the top bar (volume), Bottom only the bottom bar (progress), All
            // fades both bars and the video info.
            if (hideMode == HideMode.All || hideMode == HideMode.Top) {
                mPlayerControlUp.startAnimation(close);
            }
            if (hideMode == HideMode.All || hideMode == HideMode.Bottom) {
                mPlayerControlBottom.startAnimation(close);
            }
            if (hideMode == HideMode.All) {
                mPlayerVideoInfo.startAnimation(close);
            }
        }
    };
    /**
     * Last step of hiding: enters immersive mode and marks the controls HIDDEN, with a fresh
     * timestamp so the next show or hide is spaced from it.
     */
    private final Runnable hideSystemBar = new Runnable() {

        @Override
        public void run() {
            systemUiToggleTimestamp = System.nanoTime();
            setSystemUiVisibility(false);
            controlsState = ControlsState.HIDDEN;
        }
    };
    /**
     * Runs every 250 ms for as long as a horizontal scrub lasts, seeking only while the player is
     * PLAYING or PAUSED; it stops when onEndScrub or onStop removes it, or when the fragment is no
     * longer added or has no player control.
     */
    private Runnable scrubToPosition = new Runnable() {

        @Override
        public void run() {
            final PlayerControlInterface pci = mPlayerControl;
            if (isAdded() && pci != null) {
                PlayerControlInterface.PlayerState playerState = pci.getPlayerState();
                if (playerState == PlayerControlInterface.PlayerState.PLAYING
                        || playerState == PlayerControlInterface.PlayerState.PAUSED) {
                    scrubToPosition();
                }
                mainLayout.postDelayed(scrubToPosition, 250);
            }
        }
    };

    /**
     * The layout flags are set in both cases, so content is always laid out behind the system bars
     * and does not jump when they appear or disappear.
     */
    private int getSystemVisibility(boolean visible) {
        int systemVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!visible) {
            // hide the status and navigation bars in immersive mode
            systemVisibility = systemVisibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return systemVisibility;
    }

    /**
     * OPENING counts as playing, so a toggle while the stream is still loading is treated as a
     * pause.
     */
    private static boolean playerStateIsPlaying(PlayerControlInterface.PlayerState state) {
        return (state == PlayerControlInterface.PlayerState.OPENING || state == PlayerControlInterface.PlayerState.PLAYING);
    }

    // edge: 1 = also add the top padding, 2 = also add the bottom padding
    private static Rect addPaddings(Rect oldPadding, Rect newPadding, int edge) {
        // Left and right are added for every edge value; with edge 0 neither top nor bottom is
        // added. Example: old (8,8,8,8) plus new (0,24,48,0) with edge 1 gives left 8, top 32,
        // right 56, bottom 8.
        Rect mm = new Rect(oldPadding);
        mm.left += newPadding.left;
        mm.right += newPadding.right;
        if (edge == 1)
            mm.top += newPadding.top;
        if (edge == 2)
            mm.bottom += newPadding.bottom;
        return mm;
    }

    /**
     * Padding is stored in a Rect as left, top, right, bottom so it can be copied and restored.
     */
    private static Rect getViewPadding(View view) {
        return new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    private static void setViewPadding(View view, Rect padding) {
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * Convenience method for computing millimeters from pixels
     *
     * @param pixel The number of pixels to calculate millimeters from
     * @param ctx   The context to look up the display metrics
     * @return The number of millimeters covered by the provided number of pixels
     */
    private static float pxToMm(float pixel, Context ctx) {
        Resources r = ctx.getResources();
        // applyDimension returns the pixels in one millimetre, so dividing gives millimetres; if 1
        // mm is 16 px, 80 px becomes 5 mm.
        return pixel / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, r.getDisplayMetrics());
    }

    /**
     * Fills the cast background with an image sized to the screen width, or with black when no URL
     * is found; it returns at once if the layout has no such view.
     */
    private void loadBackgroundImage(Playable playable) {
        if (castBgImage == null) {
            return;
        }
        castBgImage.setVisibility(View.VISIBLE);

        String imageUrl = null;
        if (playable != null) {
            // The display width in pixels is passed to each image lookup so the image fits the
            // device width.
            WindowManager wm = (WindowManager) requireActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int deviceWidth = metrics.widthPixels;
            if (PlayerUtility.isRecordingContent(playable)) {
                imageUrl = playable.getImageUrl(deviceWidth, 0);
            } else if (PlayerUtility.isWatchableContent(playable)) {
                Watchable wa = (Watchable) playable;
                if (wa.getDefaultCoverImage() != null) {
                    ImageLoader.loadImage(getContext(),
                            wa.getDefaultCoverImage().getScalerImageByWidth(deviceWidth), castBgImage);
                }
            } else if (PlayerUtility.isCatchupContent(playable)) {
                imageUrl = playable.getImageUrl(deviceWidth, 0);
            } else {
                imageUrl = playable.getImageUrl(deviceWidth, 0);
            }
        }

        if (imageUrl != null) {
            ImageLoader.loadImage(getContext(), imageUrl, castBgImage);
        } else {
            castBgImage.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Create new fragment instance
     */
    public static PlayerViewFragment newInstance(UiFeatures mode) {
        // Visibility 0 is View.VISIBLE and no orientation is given, so onCreateView takes the
        // orientation from the display metrics.
        return newInstance(mode, 0, null);
    }

    /**
     * The arguments are read back in onCreateView: a nonzero visibility starts the fragment with
     * its bars hidden, and a given orientation overrides the one measured from the screen.
     */
    public static PlayerViewFragment newInstance(UiFeatures mode, int visibility, @Nullable Integer oldOrientation) {
        PlayerViewFragment newFragment = new PlayerViewFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("ui_mode", mode);
        arguments.putInt("ui_visibility", visibility);
        if (oldOrientation != null) {
            arguments.putInt("ui_orientation", oldOrientation);
        }
        newFragment.setArguments(arguments);

        return newFragment;
    }

    /**
     * Turns horizontal finger travel into a target position at 5 s per millimetre, updating only
     * the progress bar, time label and offset text; the actual seek happens in scrubToPosition.
     */
    private void onPositionScrub(float distance) {
        if (mVerticalScrub) return;
        mScrubSeekText.setVisibility(View.VISIBLE);
        mPlayerControlBottom.setVisibility(View.VISIBLE);

        // distance is the onScroll delta (previous minus current), so moving right makes it
        // negative and the subtraction grows the total forward; the new total is only stored in
        // the in-range branch below.
        float mm = pxToMm(mScrubDistance - distance, requireContext());
        int seconds = Math.round(mm * 5); // 1mm - 5 sec

        int newPosition = mScrubStartPosition + seconds;

        // Clamped moves do not add to mScrubDistance, so travel past either end is dropped and
        // reversing takes effect at once. Example: start 20 s and offset -45 s give -25, clamped
        // to 0 with offset -20 s.
        if (newPosition < 0) {
            newPosition = 0;
            seconds = mScrubStartPosition * -1;
        } else if (newPosition > position.getTotalTimeSeconds()) {
            newPosition = position.getTotalTimeSeconds();
            seconds = position.getTotalTimeSeconds() - mScrubStartPosition;
        } else {
            mScrubDistance = mScrubDistance - distance;
        }
        mScrubSeconds = seconds;

        mProgressBar.setProgress(newPosition);
        mTimeCurrent.setText(PlayerUtility.convertSecondsForUser(newPosition));
        String sign = seconds < 0 ? "-" : "+";
        String seekingAmountUserFriendly = sign + PlayerUtility.convertSecondsForUser(Math.abs(seconds));
        mScrubSeekText.setText(seekingAmountUserFriendly);
    }

    /**
     * Acts only on live content and the programme airing now: basic users get a promotion dialog,
     * an existing single scheduled or ongoing timer is removed, and otherwise the timer popup
     * opens if the programme can be recorded.
     */
    private void onRecordButtonClick() {
        Playable playable = currentPlayable;
        if (!PlayerUtility.isLiveTvContent(playable)) {
            return;
        }

        LiveEPGDataManager epgManager = LiveEPGDataManager.getInstance();
        LiveStream liveStream = (LiveStream) playable;
        RestProgram program = epgManager.getProgramAt(liveStream.getChannelId(), new Date());
        if (program == null) {
            return;
        }
        
        CredentialManager credential = CredentialManager.getInstance(requireContext());
        if (credential.isBasicUser()) {
            // Display basic user promotional information dialog.
            DialogUtil.displayPromotionalInformationDialog(requireContext());
        } else {
            Recording timer = TimerManager.getInstance().getTimer(program.getProgramId());
            // Wildcard timers are rules rather than single recordings, so a tap on them falls
            // through to the recordable check and the popup.
            if (timer != null && !timer.isWildcard() && (Recording.RecordingState.scheduled == timer.getState()
                    || Recording.RecordingState.ongoing == timer.getState())) {
                TimerManager.getInstance().removeTimer(program.getProgramId(), "player-view");
            } else if (RecordingUtil.checkProgramRecordable(requireContext(), program)) {
                ProgramTimerPopup popup = ProgramTimerPopup.newInstance(program, "player-view");
                popup.showDialog(getChildFragmentManager());
            }
        }
    }

    /**
     * Runs for each one-finger scroll event. Until a scrub locks in, it sums travel to choose an
     * axis; after that, each event goes to the volume or the position handler.
     */
    private void onScrub(float distance, float distanceY) {
        if (controlsState == ControlsState.ANIMATING) {
            return;
        }

        if (!mIsScrubbing) {
            // The axis is decided from the totals before this event is added, so the first event
            // of a gesture picks horizontal (0 < 0 is false).
            mVerticalScrub = Math.abs(mInitialScrubDistanceX) < Math.abs(mInitialScrubDistanceY);
            mInitialScrubDistanceY += distanceY;
            mInitialScrubDistanceX += distance;

            mScrubStartTime = System.currentTimeMillis();
            // The dominant axis must beat the other by 1.5 times to lock in. X 30 and Y 10 gives 3
            // and locks horizontal; X 12 and Y 10 gives 1.2 and waits. A zero on the other axis
            // makes the float ratio infinite, so a perfectly straight move locks at once.
            if ((!mVerticalScrub
                    && Math.abs(mInitialScrubDistanceX / mInitialScrubDistanceY) < 1.5)
                    || (mVerticalScrub
                    && Math.abs(mInitialScrubDistanceY / mInitialScrubDistanceX) < 1.5)) {
                return;
            }

            mInitialScrubDistanceY = 0;
            mInitialScrubDistanceX = 0;

            // Live content cannot be scrubbed in time; mIsScrubbing stays false and the totals are
            // zeroed, so later horizontal events repeat the detection and return here again.
            if (!mVerticalScrub
                    && PlayerUtility.isLiveTvContent(currentPlayable))
                return;

            // Preparing for scrubbing
            if (controlsState == ControlsState.HIDDEN) {
                // Temporarily remove all paddings
                setOverlayPaddings(null);
            }
            // Start values are captured once per scrub; position and volume both move relative to
            // them rather than to their current values.
            mScrubStartPosition = position.getCurrentTimeSeconds();
            mScrubStartVolume = volumeHandler.getStreamVolume();
            mScrubMaxVolume = volumeHandler.getStreamMaxVolume();
            // Removing the runnable before posting it keeps a single 250 ms seek loop even if an
            // earlier loop was still pending.
            mainLayout.removeCallbacks(scrubToPosition);
            if (!mVerticalScrub) {
                mainLayout.postDelayed(scrubToPosition, 250);
            }

            mIsScrubbing = true;
            updateUiState();
        }

        // Volume follows every event, while position scrubbing waits until 100 ms have passed
        // since the scrub started.
        if (mVerticalScrub) {
            onVolumeScrub(distanceY);
        } else if (isScrubTimeLongEnough()) {
            onPositionScrub(distance);
        }
        // Pushes the hide back with each movement; with controls already hidden, a full hide
        // request is ignored by hideControls.
        autoHideControls();
    }

    /**
     * Handles two-finger scrolls as channel changes. The thresholds apply to one onScroll delta,
     * not the whole gesture: with a touch slop of 8 px, a delta of 30 px across and 10 px down
     * passes (10/30 < 0.5) and switches by 1.
     */
    private void onSwipe(float distance, float distanceY) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 3;
        float distance2 = Math.abs(distance);
        float distance2Y = Math.abs(distanceY);

        if (distance2 < slop) { // ignore if the distance was too small
            return;
        } else if (distance2 < distance2Y) { // must be vertical scroll
            return;
        } else if (distance2Y / distance2 > 0.5) { // still too much vertical motion
            return;
        }

        // direction of the swipe: 1 or -1
        int direction = distance > 0 ? 1 : -1;
        playerViewListener.switchChannel(direction);
    }

    /**
     * Volume changes one step per 6 mm of vertical travel. distanceY is previous minus current, so
     * moving up raises volume; 13 mm gives +2 steps and the int cast truncates toward zero, so -7
     * mm gives -1.
     */
    private void onVolumeScrub(float distance) {
        if (!mVerticalScrub) return;
        mPlayerControlUp.setVisibility(View.VISIBLE);

        mScrubDistance += distance;

        // every 6 mm of vertical movement changes the volume by one step
        int mm = (int) pxToMm(mScrubDistance, requireContext());
        mm = mm / 6;
        int newVolume = Math.min((mScrubStartVolume) + mm, mScrubMaxVolume);
        newVolume = Math.max(newVolume, 0);
        if (newVolume != volumeHandler.getStreamVolume()) {
            // Setting the bar's progress fires its change listener, which applies the stream
            // volume, so volume is set directly only when there is no bar.
            if (mVolumeBar != null) {
                mVolumeBar.setProgress(newVolume);
            } else {
                volumeHandler.setStreamVolume(newVolume, volumeHandler.getStreamMaxVolume());
            }
        }
    }

    /**
     * Both detectors see every event, so a pinch can start while the same touches also reach the
     * scroll and tap handlers.
     */
    private void performGestureEvent(MotionEvent motionEvent) {
        mGestureDetectorCompat.onTouchEvent(motionEvent);
        this.scaleGestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Seeks the player toward mScrubStartPosition + mScrubSeconds, resuming playback if paused,
     * and sends a new seek only once the target is more than 5 s from the last one sent.
     */
    private void scrubToPosition() {
        PlayerControlInterface player = mPlayerControl;
        if (!isAdded() || player == null) {
            return;
        }

        if (player.getPlayerState() == PlayerControlInterface.PlayerState.PAUSED) {
            player.play();
        }

        int newPosition = mScrubStartPosition + mScrubSeconds;
        if (newPosition < 0) newPosition = 0;

        // Assume that if mScrubLatestJumpPosition has not been initialized, it's
        // the first jump in this playing session. Move the scrub starting position
        // to the current position so that we don't suddenly seek backwards.
        if (mScrubLatestJumpPosition == -1) {
            // Measuring the first jump from the current playback time stops a small first movement
            // from seeking at once.
            mScrubLatestJumpPosition = position.getCurrentTimeSeconds();
        }

        // The shown position follows the finger on every call, even when no seek is sent.
        position.setCurrentTime(newPosition);

        // Trigger video scrubbing when there's long enough distance since the latest trigger
        // and if passed sanity criteria of min time
        if (Math.abs(newPosition - mScrubLatestJumpPosition) > 5 //only trigger when needed
                && isScrubTimeLongEnough()) {
            mScrubLatestJumpPosition = newPosition;
            mPlayerControl.setPosition(newPosition * 1000);
        }
    }

    // Scrubbing only takes effect once the gesture has lasted at least 100 ms
    private boolean isScrubTimeLongEnough() {
        return System.currentTimeMillis() - mScrubStartTime >= 100;
    }

    /**
     * Receives Cast framework state ints; the Cast button group shows for any state except
     * NO_DEVICES_AVAILABLE.
     */
    private void setChromecastButtonVisibility(int state) {
        if (castButtonVisibilityGroup != null && isAdded()) {
            castButtonVisibilityGroup.setVisibility(state == CastState.NO_DEVICES_AVAILABLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The first call snapshots each overlay's layout padding so later calls always add insets to
     * those values instead of stacking them; null restores the snapshot.
     */
    private void setOverlayPaddings(Rect overlayPadding) {
        if (originalOverlayPaddings == null) {
            originalOverlayPaddings = new Rect[4];
            originalOverlayPaddings[0] = getViewPadding(mPlayerControlUp);
            originalOverlayPaddings[1] = getViewPadding(mPlayerControlBottom);
            originalOverlayPaddings[2] = getViewPadding(mPlayerVideoInfo);
            originalOverlayPaddings[3] = getViewPadding(autoplayControl);
        }

        if (overlayPadding == null) {
            setViewPadding(mPlayerControlUp, originalOverlayPaddings[0]);
            setViewPadding(mPlayerControlBottom, originalOverlayPaddings[1]);
            setViewPadding(mPlayerVideoInfo, originalOverlayPaddings[2]);
            setViewPadding(autoplayControl, originalOverlayPaddings[3]);
        } else {
            // The top bar takes the top inset, the bottom bar the bottom inset, and the video info
            // and autoplay panel only the side insets.
            setViewPadding(mPlayerControlUp, addPaddings(originalOverlayPaddings[0], overlayPadding, 1));
            setViewPadding(mPlayerControlBottom, addPaddings(originalOverlayPaddings[1], overlayPadding, 2));
            setViewPadding(mPlayerVideoInfo, addPaddings(originalOverlayPaddings[2], overlayPadding, 0));
            setViewPadding(autoplayControl, addPaddings(originalOverlayPaddings[3], overlayPadding, 0));
        }
    }

    private void setSystemUiVisibility(boolean visible) {
        mainLayout.setSystemUiVisibility(getSystemVisibility(visible));
    }

    /**
     * Needs both the bar and the volume handler, so it runs from onCreateView and from
     * setVolumeHandler and only completes when the later of the two finds both set.
     */
    private void setupVolumeBar() {
        if (mVolumeBar == null || volumeHandler == null) {
            return;
        }

        // The bar's range is the stream's own step count, so progress values are volume steps.
        int current = volumeHandler.getStreamVolume();
        mVolumeBar.setMax(volumeHandler.getStreamMaxVolume());
        mVolumeBar.setProgress(current);

        mainLayout.findViewById(R.id.volume_minus).setOnTouchListener(this);
        mainLayout.findViewById(R.id.volume_plus).setOnTouchListener(this);

        mVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // applies the bar's progress to the stream volume
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int max = volumeHandler.getStreamMaxVolume();
                volumeHandler.setStreamVolume(mVolumeBar.getProgress(), max);
                autoHideControls();
            }
        });
    }

    /**
     * Moves the volume one step up or down from the bar's progress, staying within 0 and max; the
     * bar's listener applies the volume again when the progress changes.
     */
    private void volume_control(int controlID, int max) {
        if (volumeHandler == null) {
            return;
        }
        int current = mVolumeBar.getProgress();
        int newVolume = current;

        if (controlID == R.id.volume_plus && current < max) {
            newVolume = current + 1;
        } else if (controlID == R.id.volume_minus && current > 0) {
            newVolume = current - 1;
        } else {
            // Volume is already at its limit
            return;
        }
        volumeHandler.setStreamVolume(newVolume, max);
        mVolumeBar.setProgress(newVolume);
    }

    /**
     * Hides all controls 5 seconds from now, replacing any pending hide.
     */
    public void autoHideControls() {
        hideControls(5000);
    }

    /**
     * Chromecast disconnected, change the layout back to normal playback
     */
    @Override
    public void castDisconnected() {
        if (!requireActivity().isFinishing()) {
            if (currentUiMode != UiFeatures.VideoPlayer) {
                currentUiMode = UiFeatures.VideoPlayer;
                if (mVolumeBar != null) {
                    AudioManager samanager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
                    mVolumeBar.setProgress(samanager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }

                castBgImage.setVisibility(View.GONE);
                castDevice.setVisibility(View.GONE);
                position.setCurrentTime(mProgressBar.getProgress());
            }
        }
    }

    @Override
    public void readyToCast(boolean castApiVersionSupported) {

    }

    /**
     * Enables seeking and the seek buttons for non-live content; for live content the record
     * button is left to updateLiveInfo.
     */
    public void contentChanged() {
        Playable playable = currentPlayable;
        if (PlayerUtility.isLiveTvContent(playable)) {
            mProgressBar.setEnabled(false);
            mPlayerControlButtons.setVisibility(View.GONE); //hide seek buttons for live player
        } else {
            mProgressBar.setEnabled(true);
            recordButton.setVisibility(View.GONE);
            mPlayerControlButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the current state of the controller's visibility.
     */
    public ControlsState getControlsState() {
        return controlsState;
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }

    public Playable getCurrentPlayable() {
        return this.currentPlayable;
    }

    public UiFeatures getCurrentUiMode() {
        return currentUiMode;
    }

    public PlayerControlInterface getPlayerControl() {
        return mPlayerControl;
    }

    /**
     * Consumes volume keys and shows only the top bar with the volume. With a bar, the new value
     * relies on SeekBar clamping progress to its range and on the bar's listener to apply it;
     * otherwise it is clamped here.
     */
    public boolean handleKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            if (mVolumeBar != null) {
                int volume = mVolumeBar.getProgress();
                volume += (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? 1 : -1;

                mVolumeBar.setProgress(volume);
            } else if (volumeHandler != null) {
                int currentVolume = volumeHandler.getStreamVolume();
                int maxVolume = volumeHandler.getStreamMaxVolume();

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    currentVolume = Math.min(currentVolume + 1, maxVolume);
                } else {
                    currentVolume = Math.max(currentVolume - 1, 0);
                }

                volumeHandler.setStreamVolume(currentVolume, Math.max(maxVolume, maxVolume));
            }

            mPlayerControlUp.setVisibility(View.VISIBLE);
            // mIsScrubbing is true only during updateUiState so the full button set stays hidden,
            // and on hidden controls the scrub edge case hides the buttons.
            mIsScrubbing = true;
            updateUiState();
            mIsScrubbing = false;
            // When the controls were hidden, only the top bar is faded again after 1 s; visible
            // controls keep their normal auto-hide.
            if (controlsState == ControlsState.HIDDEN) {
                hideControls(1000, HideMode.Top);
            }

            return true;
        }

        return false;
    }

    public void hideControls() {
        hideControls(500);
    }

    /**
     * A full hide; it does nothing unless the controls are VISIBLE.
     */
    public void hideControls(int delay) {
        hideControls(delay, HideMode.All);
    }

    /**
     * Partial modes are allowed while hidden so a single shown bar can be faded; nothing hides
     * while in Chromecast mode. Pending show or hide work is cancelled first unless an animation
     * is running.
     */
    public void hideControls(int delay, HideMode mode) {
        if ((controlsState != ControlsState.VISIBLE && mode == HideMode.All)
                || currentUiMode == UiFeatures.Chromecast) {
            return;
        }

        removeControlCallbacks();

        hideMode = mode;
        // if the system UI was just toggled, we need to have some delay or the layout changes will fail
        long actualDelay = Math.max(605 - ((System.nanoTime() - systemUiToggleTimestamp) / 1000000), delay);
        mainLayout.postDelayed(hide_controls, actualDelay);
    }

    /**
     * A volume scrub showed the top bar and a position scrub the bottom bar, so only that bar is
     * faded.
     */
    public void hideControlsStopScrub(int delay) {
        HideMode m = mVerticalScrub ? HideMode.Top : HideMode.Bottom;
        hideControls(delay, m);
    }

    /**
     * Returns whether the user is currently scrubbing.
     */
    public boolean isScrubbing() {
        return mIsScrubbing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribing here means currentPlayable may already be set when onCreateView runs.
        observePlayContent();

        // The value "always" switches off the autoplay panel and lets updateVideoInfo show the
        // next-episode button instead.
        bingeMode = RemoteConfig.getInstance().getString("binge_mode");
    }

    /**
     * Takes the current playable at once, then keeps it updated from the stream; with no play
     * content, currentPlayable stays null and updateUiState does nothing.
     */
    private void observePlayContent() {
        CurrentPlayContent current = PrivirelApplication.getInstance().getPlayContent();
        if (current != null) {
            currentPlayable = current.getCurrentPlayable();
            disposable = current.getPlayableObservable().subscribe(
                    playable -> {
                        Utility.Log.v(TAG, "observePlayContent: got new playable %s", playable);
                        currentPlayable = playable;
                    },
                    throwable -> Utility.Log.e(TAG, "observePlayContent: ", throwable)
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The orientation is derived from the screen shape, then replaced by the argument when one
        // was given.
        currentOrientation = metrics.widthPixels > metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        currentUiMode = UiFeatures.VideoPlayer;

        int hiddenView = 0;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The mode comes from the arguments, so a Bundle without "ui_mode" sets currentUiMode
            // to null.
            currentUiMode = (UiFeatures) arguments.getSerializable("ui_mode");
            hiddenView = arguments.getInt("ui_visibility", 0);
            currentOrientation = arguments.getInt("ui_orientation", currentOrientation);
        }

        int layout = currentOrientation == Configuration.ORIENTATION_PORTRAIT
                ? R.layout.player_ui_port
                : R.layout.player_ui_land;
        mainLayout = inflater.inflate(layout, container, false);
        mainLayout.setOnTouchListener(this);

        // PointerManager sees touches first in onTouch; its callback toggles pause only for
        // non-live content.
        pointerManager = new PointerManager(getContext(), () -> {
            if (!PlayerUtility.isLiveTvContent(currentPlayable)) {
                togglePause();
            }
        });

        mPlayerControlBottom = mainLayout.findViewById(R.id.player_control_bottom);
        mPlayerControlUp = mainLayout.findViewById(R.id.player_control_top);
        mPlayerControlButtons = mainLayout.findViewById(R.id.player_control_buttons);
        mPlayerVideoInfo = mainLayout.findViewById(R.id.player_video_info);

        // Starting with a nonzero visibility (INVISIBLE or GONE) puts the controls straight into
        // HIDDEN so the first tap shows them.
        if (currentUiMode == UiFeatures.VideoPlayer && hiddenView != 0) {
            mPlayerControlBottom.setVisibility(hiddenView);
            mPlayerControlUp.setVisibility(hiddenView);
            mPlayerVideoInfo.setVisibility(hiddenView);
            hideMode = HideMode.All;
            controlsState = ControlsState.HIDDEN;
        }

        mProgressBar = (SeekBar) mainLayout.findViewById(R.id.progress_bar);
        // The bar starts empty; updateProgressBar later sets max to the total seconds so progress
        // is in seconds.
        mProgressBar.setMax(0);
        mProgressBar.setProgress(0);
        mProgressBar.setSecondaryProgress(0);
        mProgressBar.setEnabled(!PlayerUtility.isLiveTvContent(currentPlayable));
        mTimeCurrent = (TextView) mainLayout.findViewById(R.id.current_time);
        mTimeTotal = (TextView) mainLayout.findViewById(R.id.total_time);
        loadingIndicator = (ProgressBar) mainLayout.findViewById(R.id.loading_progress_indicator);
        mScrubSeekText = (TextView) mainLayout.findViewById(R.id.player_drag_seek_text);
        castBgImage = (ImageView) mainLayout.findViewById(R.id.cast_background_image);
        closeButton = (ImageView) mainLayout.findViewById(R.id.player_close);
        closeButton.setOnTouchListener(this);
        liveChannelButton = (ImageView) mainLayout.findViewById(R.id.livetv_channel_list_button);
        liveChannelButton.setOnTouchListener(this);
        mVolumeBar = (SeekBar) mainLayout.findViewById(R.id.volume_bar);
        setupVolumeBar();
        settingsButton = (ImageView) mainLayout.findViewById(R.id.player_settings);
        settingsButton.setOnTouchListener(this);

        // the group of buttons is only visible if there is at least one device found
        castButtonVisibilityGroup = mainLayout.findViewById(R.id.cast_button_visibility_group);
        mediaRouteButton = (MediaRouteButton) mainLayout
                .findViewById(R.id.cast_button);

        View playerVideo = mainLayout.findViewById(R.id.player_video_info_layout);
        playerVideo.setOnTouchListener(this);
        playerVideo.setOnClickListener(view -> hideControls(0)); // tapping the video info hides the controls

        debugBitrate = (TextView) mainLayout.findViewById(R.id.debug_bitrate);
        videoTitle = (TextView) mainLayout.findViewById(R.id.video_title);
        videoExtraInfo = (TextView) mainLayout.findViewById(R.id.video_extra_info);
        videoDescription = (TextView) mainLayout.findViewById(R.id.video_description);
        castDevice = (TextView) mainLayout.findViewById(R.id.cast_device_title);

        recordButton = mainLayout.findViewById(R.id.player_record_button);
        recordButtonIcon = recordButton.findViewById(R.id.details_button_icon);
        recordButtonText = recordButton.findViewById(R.id.details_button_text);
        recordButton.setOnTouchListener(this);

        autoplayControl = mainLayout.findViewById(R.id.autoplay_control);
        autoplayNotification = mainLayout.findViewById(R.id.autoplay_notification);

        nextVideoView = mainLayout.findViewById(R.id.next_video);
        nextVideoView.setOnTouchListener(this);
        for (Drawable ico : nextVideoView.getCompoundDrawables()) {
            if (ico != null) {
                // Mutating first gives this view its own drawable state so the tint does not
                // change other users of the same drawable.
                ico = ico.mutate();
                ico.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN));
            }
        }

        nextEpisodeButton = mainLayout.findViewById(R.id.next_episode_text);
        nextEpisodeButton.setOnTouchListener(this);

        seekButtons[0] = mainLayout.findViewById(R.id.backward_button_30sec);
        seekButtons[0].setOnTouchListener(this);
        seekButtons[1] = mainLayout.findViewById(R.id.backward_button_5min);
        if (seekButtons[1] != null) seekButtons[1].setOnTouchListener(this);
        seekButtons[2] = mainLayout.findViewById(R.id.forward_button_30sec);
        seekButtons[2].setOnTouchListener(this);
        seekButtons[3] = mainLayout.findViewById(R.id.forward_button_5min);
        if (seekButtons[3] != null) seekButtons[3].setOnTouchListener(this);

        mPlayButton = (ImageView) mainLayout.findViewById(R.id.play_button);
        mPlayButton.setOnTouchListener(this);

        setSystemUiVisibility(true);

        orientationLock = mainLayout.findViewById(R.id.orientation_lock);
        Settings settings = PrivirelApplication.getInstance().getSettingsManager().getSettings();
        // A stored orientation of 0 means unlocked; the lock state itself lives in the view's tag
        // as a Boolean that the click handler flips.
        boolean isLocked = settings.getLockedOrientation() != 0;
        orientationLock.setTag(isLocked);
        orientationLock.setImageResource(isLocked
                ? R.drawable.ic_screen_rotation_locked_white_24dp
                : R.drawable.ic_screen_rotation_open_white_24dp);
        orientationLock.setOnClickListener(button -> {
            boolean newLockedState = !(boolean) button.getTag();
            button.setTag(newLockedState);
            orientationLock.setImageResource(newLockedState
                    ? R.drawable.ic_screen_rotation_locked_white_24dp
                    : R.drawable.ic_screen_rotation_open_white_24dp);

            // Unlocking requests SCREEN_ORIENTATION_UNSPECIFIED so the activity follows the sensor
            // again; locking keeps the current landscape or portrait while allowing its reversed
            // form.
            int lockedOrientation = 0, requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if (newLockedState) {
                lockedOrientation = currentOrientation;
                requestedOrientation = currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
            settings.setLockedOrientation(lockedOrientation);
            PrivirelApplication.getInstance().getSettingsManager().saveSettings(settings);
            requireActivity().setRequestedOrientation(requestedOrientation);
        });

        systemWindowHackView = mainLayout.findViewById(R.id.system_window_hack);
        // Waits until systemWindowHackView has been given a nonzero padding for the system bars,
        // then applies it to the overlays once and unregisters itself; an all-zero padding is
        // treated as not ready and a new fit is requested.
        layoutListener = () -> {
            if (systemWindowHackView == null) {
                return;
            }
            if (systemUiPadding == null) {
                systemUiPadding = getViewPadding(systemWindowHackView);
            }
            if (systemUiPadding.top == 0 && systemUiPadding.left == 0 && systemUiPadding.right == 0 && systemUiPadding.bottom == 0) {
                // system ui wasn't ready, keep waiting
                systemUiPadding = null;
                systemWindowHackView.requestFitSystemWindows();
            } else {
                setOverlayPaddings(systemUiPadding);
                systemWindowHackView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                layoutListener = null;
                systemWindowHackView = null;
            }
        };
        systemWindowHackView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // bind listeners
        mProgressBar.setOnSeekBarChangeListener(this);

        // set up the Chromecast button
        if (CastConnectionManager.getInstance().isCastApiSupported()) {
            // Any exception while setting up the route button is caught and only recorded in the
            // flag, which hides the button.
            try {
                CastButtonFactory.setUpMediaRouteButton(getContext(), mediaRouteButton);
                castStateListener = this::setChromecastButtonVisibility;
                CastContext cc = CastContext.getSharedInstance(requireContext());
                cc.addCastStateListener(castStateListener);
                setChromecastButtonVisibility(cc.getCastState());
           
                mediaRouteButton.jumpDrawablesToCurrentState();
            } catch (Exception ex) {
                mediaRouteButtonInitFailed = true;
            }

            // If already connected to a Cast device, prepare for casting
            CastSession session = CastContext.getSharedInstance(requireContext()).getSessionManager().getCurrentCastSession();
            // A session that is already connected switches the view to the cast layout right away,
            // but only for content that PlayerHelper accepts for casting.
            if (session != null && session.isConnected()
                    && PlayerHelper.isContentCastable(getActivity(), currentPlayable)) {
                setCastDeviceName(session.getCastDevice().getFriendlyName());
                prepareChromecastUi(currentPlayable);
            }
        } else {
            setChromecastButtonVisibility(CastState.NO_DEVICES_AVAILABLE);
        }

        updateVideoInfo(currentPlayable);
        updateUiState();

        // Create gesture and pinch listeners
        PlayerGestureListener gestureListener = new PlayerGestureListener();
        mGestureDetectorCompat = new GestureDetectorCompat(requireContext(), gestureListener);
        // With long press on, GestureDetector stops delivering scroll events after a long press,
        // so turning it off keeps slow scrubs working.
        mGestureDetectorCompat.setIsLongpressEnabled(false);
        PlayerScaleGestureListener pinchListener = new PlayerScaleGestureListener();
        scaleGestureDetector = new ScaleGestureDetector(requireContext(), pinchListener);

        return mainLayout;
    }

    /**
     * Stop position scrubbing and reset variables
     */
    public void onEndScrub() {
        mainLayout.removeCallbacks(scrubToPosition);
        // Vertical scrubbing is used for volume, so only seek for horizontal scrubbing
        if (!mVerticalScrub) {
            scrubToPosition();
            position.getCurrentTimeSeconds();
        }

        mIsScrubbing = false;
        mScrubDistance = 0;
        mScrubStartTime = 0;
        mInitialScrubDistanceX = 0;
        mInitialScrubDistanceY = 0;
        mScrubStartPosition = 0;
        mScrubLatestJumpPosition = -1;
        mScrubSeekText.setVisibility(View.GONE);
    }

    /**
     * The seek bar's progress has changed.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (position.hasDelayedPlayPosition()) {
            // keep the bar at the pending position until the seek has happened
            mProgressBar.setProgress((int) (position.getDelayedPlayPosition() / 1000));
        } else if (fromUser) {
            // Update the UI for the current position of scrubbing
            double timespan = position.getTotalTimeSeconds();
            // progress / max scaled by the total time; with max equal to the total in seconds this
            // gives progress itself, for example 900 of 3600 gives 900 s.
            double progressRatio = (double) progress / (double) seekBar.getMax();
            int startingPosition = (int) (progressRatio * timespan);
            mTimeCurrent.setText(PlayerUtility.convertSecondsForUser(startingPosition));
            // The offset text is measured from the position captured in onStartTrackingTouch.
            int difference = progress - mScrubStartPosition;
            String sign = difference < 0 ? "-" : "+";
            String seekingAmountUserFriendly = sign + PlayerUtility.convertSecondsForUser(Math.abs(difference));
            mScrubSeekText.setText(seekingAmountUserFriendly);
            autoHideControls();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mainLayout.removeCallbacks(hide_controls);
        CastConnectionManager cm = CastConnectionManager.getInstance();
        cm.addVolumeListener(this);
        cm.addSessionListener(this);
        // The subscription is disposed on stop; it is made again when the fragment restarts.
        if (disposable == null) {
            observePlayContent();
        }
    }

    /**
     * The user is starting to scrub
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        playerViewListener.requestUiStateUpdate(true, 0);
        mScrubStartPosition = position.getCurrentTimeSeconds();
        mScrubSeekText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (systemWindowHackView != null && layoutListener != null) {
            systemWindowHackView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
            systemWindowHackView = null;
        }
        mainLayout.removeCallbacks(hide_controls);
        mainLayout.removeCallbacks(scrubToPosition);

        CastConnectionManager cm = CastConnectionManager.getInstance();
        cm.removeVolumeListener(this);
        cm.removeSessionListener(this);

        mPlayerControl = null;
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        if (castStateListener != null) {
            CastContext cc = CastContext.getSharedInstance(requireContext());
            cc.removeCastStateListener(castStateListener);
        }
        moveToNextVideoDisposable.clear();

    }

    /**
     * The user has stopped scrubbing (didn't want to scrub or finished scrubbing)
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == null || mPlayerControl == null || playerViewListener == null) {
            Utility.Log.e(TAG, "onStartTrackingTouch: missing something relevant, do nothing");
            return;
        }

        // Progress is in seconds, while the player and the delayed position take milliseconds,
        // hence the factor of 1000.
        int progress = seekBar.getProgress();
        position.setCurrentTime(progress);
        mScrubSeekText.setVisibility(View.GONE);

        PlayerControlInterface.PlayerState currentState = mPlayerControl.getPlayerState();
        // A player that is stopped or still opening cannot seek, so the target is kept as a
        // delayed position for when playback starts.
        if (currentState == PlayerControlInterface.PlayerState.STOPPED ||
                currentState == PlayerControlInterface.PlayerState.OPENING) {
            // Set pending position
            position.setDelayedPlayPosition(progress * 1000);
        } else if (mPlayerControl != null) {
            mPlayerControl.setPosition(progress * 1000);
        }
        playerViewListener.requestUiStateUpdate(false, 1); //request for animated ui state update
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mPlayerControl == null) {
            return true;
        }

        updateDebugInfo(0, mPlayerControl.getPlayerType(), mPlayerControl.getBufferedSec());

        final int action = motionEvent.getAction();

        if (pointerManager.onTouch(motionEvent)) {
            return true;
        }

        // Needed for clearing scrub functionality if the view where the scrub was happening is no
        // longer in the screen.
        boolean outsideBounds = false;
        if (action == MotionEvent.ACTION_UP) {
            if (isScrubbing()) {
                // This is not only to disable scrubbing but also needed for disabling
                // the paddings of system UI
                onEndScrub();

                // Hidden controls only showed one bar for the scrub, so just that bar is faded
                // after 1 s; visible controls go back to the normal 5 s hide.
                if (controlsState == ControlsState.HIDDEN) {
                    hideControlsStopScrub(1000);
                } else {
                    autoHideControls();
                }

                updateUiState();
            }

            final Rect hitRect = new Rect();
            view.getHitRect(hitRect);
            // The hit rect is in parent coordinates, so the event's view-local point is shifted by
            // the view's position before the test.
            if (!hitRect.contains(Math.round(view.getX() + motionEvent.getX()), Math.round(view.getY() + motionEvent.getY()))) {
                // prevent button click outside of its bounds
                // depends heavily on no padding for the view being acted upon!
                outsideBounds = true;
            }
        }

        // -1 means no seek button fired; none of the seek amounts equals it.
        int seekAmount = -1;
        if (!outsideBounds) {
            switch (view.getId()) {
                case R.id.livetv_channel_list_button:
                    if (action == MotionEvent.ACTION_UP) {
                        playerViewListener.displayChannelSelector(view, mainLayout);
                    }
                    return true;
                case R.id.cast_button:
                    // Returning false leaves the touch to the route button's own click handling.
                    return false;
                case R.id.player_settings:
                    if (action == MotionEvent.ACTION_UP) {
                        new PlayerSettingsFragment().show(getChildFragmentManager(), null);
                    }
                    return true;
                case R.id.play_button:
                    if (action == MotionEvent.ACTION_UP) {
                        togglePause();
                    }
                    return true;
                case R.id.player_record_button:
                    if (action == MotionEvent.ACTION_UP) {
                        onRecordButtonClick();
                        autoHideControls();
                    }
                    return true;
                case R.id.volume_plus:
                case R.id.volume_minus:
                    if (action == MotionEvent.ACTION_UP) {
                        volume_control(view.getId(), volumeHandler.getStreamMaxVolume());
                    }
                    // Volume buttons restart the auto-hide on every touch action, not only on
                    // release.
                    autoHideControls();
                    return true;

                case R.id.next_video:
                case R.id.next_episode_text:
                    if (action == MotionEvent.ACTION_UP) {
                        position.resetDelayedPlayPosition();
                        Disposable disposable = playerViewListener.moveToNextVideo()
                                .subscribe(
                                        (m) -> {
                                        },
                                        (e) -> {
                                            Utility.Log.e(TAG, "Can not move to next video", e);
                                        }
                                );
                        moveToNextVideoDisposable.add(disposable);
                    }
                    autoHideControls();
                    return true;
                case R.id.backward_button_5min:
                    if (action == MotionEvent.ACTION_UP) {
                        seekAmount = -300;
                    }
                    break;
                case R.id.backward_button_30sec:
                    if (action == MotionEvent.ACTION_UP) {
                        seekAmount = -30;
                    }
                    break;
                case R.id.forward_button_30sec:
                    if (action == MotionEvent.ACTION_UP) {
                        seekAmount = 30;
                    }
                    break;
                case R.id.forward_button_5min:
                    if (action == MotionEvent.ACTION_UP) {
                        seekAmount = 300;
                    }
                    break;
                case R.id.player_close:
                    if (action == MotionEvent.ACTION_UP) {
                        playerViewListener.playerClosed();
                    }
                    return true;
            } // end switch
        }

        // IS SEEK/SKIP
        if (seekAmount != -1) {
            PlayerControlInterface.PlayerState playerState = mPlayerControl.getPlayerState();
            // if handling seek but mediaplayer is stopped
            if (playerState != PlayerControlInterface.PlayerState.STOPPED) {
                playerViewListener.jumpPosition(seekAmount);
            } else if (seekAmount < 0) {
                playerViewListener.restartPlayer();

                int delayPosition = (position.getCurrentTimeSeconds() + seekAmount) * 1000;

                // Set pending position
                position.setDelayedPlayPosition(delayPosition);
            }

            // Presses more than 3000 ms apart start a new run of consecutive seeks.
            if ((System.currentTimeMillis() - seekTapTime) > 3000) {
                consecutiveSeek = 0;
                consecutiveSeekCount = 0;
            }

            consecutiveSeek = consecutiveSeek + seekAmount;
            consecutiveSeekCount = ++consecutiveSeekCount;
            seekTapTime = System.currentTimeMillis();
            autoHideControls();
            return true;
        } else {
            performGestureEvent(motionEvent);
        }
        return true;
    }

    /**
     * Switches to the cast layout; setCastDeviceName shows the device name separately.
     */
    public void prepareChromecastUi(Playable playable) {
        loadBackgroundImage(playable);
        currentUiMode = UiFeatures.Chromecast;
    }


    // cancels out all currently running animations and callbacks
    public void removeControlCallbacks() {
        if (controlsState == ControlsState.ANIMATING) {
            return;
        }

        mainLayout.removeCallbacks(hide_controls);
        mainLayout.removeCallbacks(show_controls);
        mainLayout.removeCallbacks(hideSystemBar);

        if (mPlayerControlUp.getAnimation() != null) {
            mPlayerControlUp.getAnimation().cancel();
        }

        if (mPlayerControlBottom.getAnimation() != null) {
            mPlayerControlBottom.getAnimation().cancel();
        }

        if (mPlayerVideoInfo.getAnimation() != null) {
            mPlayerVideoInfo.getAnimation().cancel();
        }
    }

    /**
     * Chromecast connected, set the name of the device
     */
    public void setCastDeviceName(String deviceName) {
        if (this.castDevice != null) {
            this.castDevice.setVisibility(View.VISIBLE);
            String finalName = requireActivity().getString(R.string.casting_playback_device, deviceName);
            castDevice.setText(finalName);
        }
    }

    public void setPlayerControl(PlayerControlInterface controls) {
        mPlayerControl = controls;
    }

    public void setPlayerPosition(PlayerFragment.PlayerPosition playerPosition) {
        position = playerPosition;
    }

    public void setPlayerViewListener(PlayerViewListener listener) {
        playerViewListener = listener;
    }

    /**
     * Null entries are skipped because two of the four seek buttons may be missing from the
     * inflated layout.
     */
    public void setSeekButtonsVisibility(int i) {
        for (TextView v : seekButtons) {
            if (v != null)
                v.setVisibility(i);
        }
    }

    /**
     * A null handler also drops the volume bar reference, so handleKeyDown and volumeChanged skip
     * their bar paths afterwards.
     */
    public void setVolumeHandler(PlayerVolumeInterface volumeHandler) {
        this.volumeHandler = volumeHandler;
        if (volumeHandler == null)
            mVolumeBar = null;
        setupVolumeBar();
    }

    /**
     * Show the controller on screen.
     */
    public void showControls() {
        if (this.controlsState != ControlsState.HIDDEN) {
            return;
        }
        removeControlCallbacks();

        mainLayout.postDelayed(show_controls, 0); // delay showing controls so that layout has been calculated
    }

    /**
     * The icon is chosen from the state before the host toggles: currently playing (or opening)
     * shows the play icon, anything else shows pause.
     */
    public void togglePause() {
        int playIcon = R.drawable.video_button_play_selector;
        if (mPlayerControl == null || !playerStateIsPlaying(mPlayerControl.getPlayerState())) {
            playIcon = R.drawable.video_button_pause_selector;
        }

        mPlayButton.setImageResource(playIcon);

        playerViewListener.togglePause();
        updateUiState();
    }

    /**
     * Update autoplay UI
     */
    public void updateAutoplayControl(boolean allowNotification) {
        if ("always".equals(bingeMode)) {
            return;
        }

        CurrentPlayContent playInstance = PrivirelApplication.getInstance().getPlayContent();
        if (playInstance == null || mPlayerControl == null) {
            return;
        }

        // Begin showing autoplay ui when player has less than 30 seconds left
        PlayerControlInterface.PlayerState playerState = mPlayerControl.getPlayerState();
        if ((playerState == PlayerControlInterface.PlayerState.PLAYING || playerState == PlayerControlInterface.PlayerState.PAUSED)
                && !playInstance.isEndOfPlaylist()
                && position.getTotalTimeSeconds() > 0
                && position.getTotalTimeSeconds() - position.getCurrentTimeSeconds() < 30
        ) {
            // After the user dismissed the panel, periodic calls (allowNotification true) do not
            // bring it back; show_controls passes false and clears the flag, so showing the
            // controls again does.
            if (autoplayControl.getVisibility() != View.VISIBLE
                    && autoplayNotificationDismissed && allowNotification) {
                return;
            }

            // With the bottom bar up, the panel replaces the video info on the local player and
            // the pending hide is cancelled so the panel stays; otherwise the controls are shown
            // first.
            if (mPlayerControlBottom.getVisibility() == View.VISIBLE) {
                if (currentUiMode == UiFeatures.VideoPlayer) {
                    mPlayerVideoInfo.setVisibility(View.INVISIBLE);
                } else {
                    mPlayerVideoInfo.setVisibility(View.VISIBLE);
                }
                autoplayControl.setVisibility(View.VISIBLE);
                mainLayout.removeCallbacks(hide_controls);
            } else {
                showControls();
            }
            autoplayNotification.setText(getString(R.string.autoplay_notification,
                    position.getTotalTimeSeconds() - position.getCurrentTimeSeconds()));
        } else {
            autoplayControl.setVisibility(View.GONE);
        }
    }

    /**
     * Only a nonzero bitrate is stored; the other arguments are not read.
     */
    public void updateDebugInfo(int bitrate, String playerType, int bufferedSec) {
        if (bitrate != 0) {
            previousBitrate = bitrate;
        }
    }

    /**
     * Update information for live playable
     */
    public void updateLiveInfo(Playable playable) {
        if (!PlayerUtility.isLiveTvContent(playable) || getView() == null) {
            return;
        }
        int recordBtnIcon = -1;
        LiveEPGDataManager epgManager = LiveEPGDataManager.getInstance();
        LiveStream content = (LiveStream) playable;
        RestProgram currentProgram = epgManager.getProgramAt(content.getChannelId(), new Date());
        Channel channel = LiveEPGDataManager.getInstance().getChannel(content.getChannelId());

        if (currentProgram != null && channel != null) {
            // A channel that cannot be recorded hides the button, and recordBtnIcon stays -1 when
            // the content description is set below.
            if (!RecordingUtil.checkProgramRecordable(requireContext(), channel.getChannelId(), false)) {
                recordButton.setVisibility(View.GONE);
            } else {
                // An existing timer shows either the rule icon (wildcard) or the remove-recording
                // state; no timer shows the plain record button.
                Recording timer = TimerManager.getInstance().getTimer(currentProgram.getProgramId());
                if (timer != null) {
                    // Recording/wildcard icon
                    recordButton.setVisibility(View.VISIBLE);

                    if (timer.isWildcard()) {
                        recordBtnIcon = R.drawable.ic_epg_continuous;
                        recordButtonText.setText(getString(R.string.details_button_modify_rule));
                    } else {
                        recordBtnIcon = R.drawable.ic_epg_recording;
                        recordButtonText.setText(getString(R.string.remove_recording_button));
                    }
                } else {
                    // Record icon
                    recordButton.setVisibility(View.VISIBLE);
                    recordButtonText.setText(getString(R.string.record_button));
                    recordBtnIcon = R.drawable.ic_epg_rec;
                }

                recordButtonIcon.setImageResource(recordBtnIcon);
            }

            recordButton.setContentDescription(AppUtility.getEPGRecordingIndicatorContentDescription(recordBtnIcon));
            videoTitle.setText(currentProgram.getName());
            videoDescription.setText(currentProgram.getDescription());
            // The formatter is built once, from a pattern string resource and the app's locale,
            // then reused.
            if (startTimeFormat == null) {
                startTimeFormat = new SimpleDateFormat(requireContext().getString(R.string.timer_item_time), PrivirelApplication.getLocale());
            }
            String extraInfo = String.format("%s %s %s %s %s", channel.getName(), "\u2022",
                    startTimeFormat.format(currentProgram.getStartTime()), "\u2022",
                    AppUtility.getFormattedDuration(requireContext(), currentProgram.getDuration()));
            videoExtraInfo.setText(extraInfo);
            videoExtraInfo.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTimeCurrent.setVisibility(View.VISIBLE);
            mTimeTotal.setVisibility(View.VISIBLE);
        } else {
            // No program or channel information available.
            recordButton.setVisibility(View.GONE);
            videoTitle.setText(playable.getContentName());
            videoDescription.setText(playable.getContentDescription());
            videoExtraInfo.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mTimeCurrent.setVisibility(View.GONE);
            mTimeTotal.setVisibility(View.GONE);
        }
    }

    /**
     * Called with playback state changes: sets the bar and times, shows the controls when playback
     * stops on close, schedules a hide when playback starts, and updates the loading spinner and
     * autoplay panel.
     */
    public void updateProgressBar(boolean isPlaying, boolean isClosing) {
        if (!isAdded() || mPlayerControl == null) {
            return;
        }

        mProgressBar.setMax(position.getTotalTimeSeconds());
        // During a horizontal scrub the finger owns the bar, so playback updates do not overwrite
        // it; a volume scrub does not block them.
        if (!mIsScrubbing || mVerticalScrub) {
            mProgressBar.setProgress(position.getCurrentTimeSeconds());
            mTimeCurrent.setText(PlayerUtility.convertSecondsForUser(position.getCurrentTimeSeconds()));
        }

        mTimeTotal.setText(PlayerUtility.convertSecondsForUser(position.getTotalTimeSeconds()));

        // Any hide is cancelled before showing; on start, live content hides at once, and other
        // content waits 7000 ms the first time and 500 ms afterwards.
        if (isClosing && !isPlaying) {
            removeControlCallbacks(); //First, remove animations and callback
            showControls();
        } else if (!isClosing && isPlaying) {
            removeControlCallbacks();
            if (PlayerUtility.isLiveTvContent(currentPlayable)) {
                hideControls(0);
            } else {
                hideControls(normalControlHideDelay);
                normalControlHideDelay=500;
            }
        }
        mPlayButton.setImageResource(
                (!isPlaying) ? R.drawable.video_button_play_selector : R.drawable.video_button_pause_selector
        );

        PlayerControlInterface.PlayerState playerState = mPlayerControl.getPlayerState();
        // The spinner hides while the seek offset text is visible, so the two are not shown
        // together.
        if (playerState == PlayerControlInterface.PlayerState.OPENING
                && mScrubSeekText.getVisibility() == View.GONE) {
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            loadingIndicator.setVisibility(View.GONE);
        }

        // While a pending seek is still outstanding during PLAYING, the bar shows the target
        // instead of the old position.
        if (position.hasDelayedPlayPosition()
                && playerState == PlayerControlInterface.PlayerState.PLAYING) {
            mProgressBar.setProgress((int) (position.getDelayedPlayPosition() / 1000));
        }
        updateAutoplayControl(true);
    }

    /**
     * Check whether UI elements has to show up or not.
     */
    public void updateUiState() {
        if (!isAdded() || currentPlayable == null) {
            return;
        }

        if ((!mIsScrubbing && hideMode == HideMode.All)) {
            liveChannelButton.setVisibility(View.VISIBLE);
            mPlayerControlButtons.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            orientationLock.setVisibility(View.VISIBLE);
            if (mPlayerControl != null) {
                // The settings button is made invisible rather than gone when the player reports
                // no audio languages.
                settingsButton.setVisibility(Utility.isEmpty(mPlayerControl.getAudioLanguages()) ? View.INVISIBLE : View.VISIBLE);
            }

            // The route button shows only if its setup succeeded and the content type is in
            // Constants.CHROMECAST_ALLOWED_CONTENT.
            if (mediaRouteButtonInitFailed ||
                    !Arrays.asList(Constants.CHROMECAST_ALLOWED_CONTENT).contains(currentPlayable.getContentType())) {
                mediaRouteButton.setVisibility(View.GONE);
            } else {
                mediaRouteButton.setVisibility(View.VISIBLE);
            }
          
        }
        
        // Disable unsupported UI buttons for live videos
        if (PlayerUtility.isLiveTvContent(currentPlayable)) {
            Utility.Log.v(TAG, "updateUiState: hiding non-live UI elements");

            // A live stream paused by audio focus loss needs a way to resume, so the play button
            // stays while the seek buttons go.
            if (mPlayerControl != null &&
                    (mPlayerControl.getPlayerState() == PlayerControlInterface.PlayerState.PAUSED
                            && mPlayerControl.isAffectedByAudioFocus())) {
                // Show only the play button if player is paused due to audio focus loss
                setSeekButtonsVisibility(View.GONE);
                mPlayButton.setVisibility(View.VISIBLE);
            } else {
                // Otherwise hide the playback controls
                mPlayerControlButtons.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.GONE);
            }
            autoplayControl.setVisibility(View.GONE);
            nextVideoView.setVisibility(View.GONE);
            nextEpisodeButton.setVisibility(View.GONE);
        } else {
            liveChannelButton.setVisibility(View.GONE);
        }

        // EDGE-CASE: show only indicators when is scrubbing
        if (controlsState == ControlsState.HIDDEN && mIsScrubbing) {
            liveChannelButton.setVisibility(View.GONE);
            mPlayerControlButtons.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            mediaRouteButton.setVisibility(View.GONE);
            orientationLock.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the info panel for the given playable; live content goes through updateLiveInfo, and
     * other content gets its name, description, next-episode button under "always" binge mode, and
     * a cast background when casting.
     */
    public void updateVideoInfo(Playable current) {
        if (current == null || videoTitle == null || videoDescription == null) {
            return;
        }

        if (PlayerUtility.isLiveTvContent(current)) {
            updateLiveInfo(current);
        } else {
            if ("always".equals(bingeMode)) {
                CurrentPlayContent playContent = PrivirelApplication.getInstance().getPlayContent();
                nextEpisodeButton.setVisibility(
                        playContent != null && !playContent.isEndOfPlaylist()
                                ? View.VISIBLE : View.GONE
                );
            }

            videoTitle.setText(PlayerUtility.getPlayableName(requireContext(), current));
            videoDescription.setText(current.getContentDescription());

            if (currentUiMode == UiFeatures.Chromecast) {
                loadBackgroundImage(current);
            }
        }

        // Update content type
        contentType = current.getContentType().toString().toLowerCase(Locale.getDefault());
    }

    /**
     * newLevel is not used; the bar is set from volumeHandler, which also runs the bar's listener.
     */
    public void volumeChanged(double newLevel) {
        if (mVolumeBar != null) {
            mVolumeBar.setProgress(volumeHandler.getStreamVolume());
        }
    }

    enum UiFeatures {
        Chromecast, VideoPlayer
    }
    
    /**
     * Callbacks the host supplies through setPlayerViewListener; touch handlers call it without a
     * null check, so it must be set before input arrives.
     */
    public interface PlayerViewListener {
        void changeAspectRatio();

        void displayChannelSelector(View button, View mainLayout);

        void jumpPosition(int seconds);

        /**
         * Subscribed to when a next-video control is released; its success value is ignored and
         * only errors are logged.
         */
        Single moveToNextVideo();

        void playerClosed();

        void requestUiStateUpdate(boolean isScrubbing, long delayMillis);

        void restartPlayer();

        void switchChannel(int channelShift);

        void togglePause();
    }


    enum HideMode {All, Top, Bottom}

    enum ControlsState {VISIBLE, HIDDEN, ANIMATING}

    /**
     * Routes gestures on the player surface: one-finger scrolls to onScrub, two-finger scrolls to
     * onSwipe, and single taps toggle the controls.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true reports the down event as handled, which scroll and tap detection
            // start from.
            return true;
        }

        // Scroll events determine if scrubbing is happening, or in live environment, swiping to
        // change a channel
        // distance X & Y are: last position - current position (i.e. negative when moving right)
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 != null && e2 != null) {
                // ignore scrub events that start in the top 5% of the screen
                if (e1.getY() < (UiUtility.getScreenHeight(getActivity()) * 0.05F)) {
                    return false;
                }
                PlayerViewFragment parent = PlayerViewFragment.this;
                // Gestures with three or more pointers are consumed without action.
                if (e2.getPointerCount() == 1) {
                    parent.onScrub(distanceX, distanceY);
                } else if (e2.getPointerCount() == 2) {
                    parent.onSwipe(distanceX, distanceY);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (e == null) {
                return false;
            }

            PlayerViewFragment p = PlayerViewFragment.this;

            // Both bars visible means the controls are up, so a tap hides them at once, marking
            // the autoplay panel dismissed if it was showing; any other state shows them.
            if (p.mPlayerControlUp.getVisibility() == View.VISIBLE &&
                    p.mPlayerControlBottom.getVisibility() == View.VISIBLE) {
                if (p.autoplayControl.getVisibility() == View.VISIBLE) {
                    autoplayNotificationDismissed = true;
                }
                p.hideControls(0);
            } else {
                p.showControls();
            }
            return true;
        }

    }

    /**
     * Only the start of a pinch is used: each new scale gesture asks the host once for an aspect
     * ratio change, whatever its direction or size.
     */
    private class PlayerScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            playerViewListener.changeAspectRatio();
            return true;
        }
    }
}
