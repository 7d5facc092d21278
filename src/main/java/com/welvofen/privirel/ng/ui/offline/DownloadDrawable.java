/*
 * A Drawable that shows the state of one download: an idle download icon, a spinning arc while the
 * download waits, an icon with a progress ring while it downloads, a completed icon, or a warning
 * icon that is red on failure and in the primary colour once the license has expired. Both
 * update() overloads reduce their input to a state code and pass it to updateState. updateState
 * switches between indeterminate and progress mode and starts or stops the looping ValueAnimator.
 * Each animator tick stores new arc angles in onAnimationUpdate and invalidates, and draw() paints
 * currentState scaled into a 116-unit square.
 */
package com.welvofen.privirel.ng.ui.offline;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.animation.LinearInterpolator;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.download.OfflineDownload;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.Download;

import java.util.function.Supplier;

public class DownloadDrawable extends Drawable
        implements Animatable,
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    // Completed download whose license is no longer valid
    private static final int STATE_LICENSE_EXPIRED = 11;

    /**
     * Intrinsic size in pixels, taken from the given dimension resources or, when a dimension id
     * is 0, from the idle download icon.
     */
    private final int width;
    private final int height;

    /**
     * Chooses what onAnimationUpdate computes: a rotating 270° arc when true, a progress arc from
     * 12 o'clock when false.
     */
    private boolean indeterminate = true;
    private boolean changingIndeterminate = false;

    /**
     * Arc angles in degrees; onAnimationUpdate writes them, start() resets them to 0 and draw()
     * reads them.
     */
    private float arcStart = 0;
    private float arcSweep = 0;
    /**
     * Fraction from 0 to 1; updateState divides the percentage by 100, so 42.5 % becomes 0.425 and
     * a 153° sweep.
     */
    private float progress = 0;
    /**
     * -1 means no download and shows the idle icon; otherwise it holds an ExoPlayer
     * Download.STATE_* value or STATE_LICENSE_EXPIRED, and updateState compares it so that modes
     * change only on transitions.
     */
    protected int currentState = -1;

    private Paint mPaint;
    private int mPrimaryColor;
    private int mErrorColor;
    private ValueAnimator mAnimator;
    private VectorDrawable downloadDrawable;
    private VectorDrawable downloadingDrawable;
    private VectorDrawable downloadedDrawable;
    private VectorDrawable errorDrawable;
    private Context context;


    /**
     * Size 0 selects the intrinsic size of the download icon for both axes.
     */
    public DownloadDrawable(@NonNull Context context) {
        this(context, 0, 0);
    }

    public DownloadDrawable(@NonNull Context context, @DimenRes int size) {
        this(context, size, size);
    }

    public DownloadDrawable(@NonNull Context context,
                            @DimenRes int widthDim,
                            @DimenRes int heightDim) {
        Resources res = context.getResources();

        mPrimaryColor = ContextCompat.getColor(context, R.color.white);
        mErrorColor = ContextCompat.getColor(context, R.color.red_600);
        mPaint = new Paint();
        mPaint.setColor(mPrimaryColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setAntiAlias(true);

        this.context = context;

        // Loops forever (repeat count -1), running linearly from 0 to 1 in 750 ms; in
        // indeterminate mode one cycle is one full turn of the arc.
        mAnimator = new ValueAnimator();
        mAnimator.addUpdateListener(this);
        mAnimator.setRepeatCount(-1);
        mAnimator.setDuration(750);
        mAnimator.setFloatValues(0, 1);
        mAnimator.addListener(this);
        mAnimator.setInterpolator(new LinearInterpolator());

        // mutate() gives each icon its own state, so the tints applied in draw() stay off other
        // users of the same resources; the casts require vector resources.
        downloadDrawable = (VectorDrawable)context.getDrawable(R.drawable.ic_download_regular).mutate();
        downloadingDrawable = (VectorDrawable)context.getDrawable(R.drawable.ic_downloading_filled).mutate();
        downloadedDrawable = (VectorDrawable)context.getDrawable(R.drawable.ic_on_device_regular).mutate();
        errorDrawable = (VectorDrawable)context.getDrawable(R.drawable.ic_warning_regular).mutate();

        width = widthDim == 0 ? downloadDrawable.getIntrinsicWidth() : res.getDimensionPixelSize(widthDim);
        height = heightDim == 0 ? downloadDrawable.getIntrinsicHeight() : res.getDimensionPixelSize(heightDim);
    }

    /**
     * The suppliers are evaluated lazily: validity is read only for a completed download and the
     * percentage only while downloading.
     */
    private void updateState(int state, Supplier<Long> getValidity, Supplier<Float> getPercentage) {
        // A completed download whose validity is zero or negative becomes STATE_LICENSE_EXPIRED; a
        // positive validity keeps it completed.
        if (state == Download.STATE_COMPLETED && getValidity.get() <= 0) {
            // Treat the license as expired
            state = STATE_LICENSE_EXPIRED;
        }
        // On a transition, downloading switches to progress mode, the three final states stop the
        // animator and redraw once without restarting it, and any other state, such as 0 for a
        // pending request, shows the spinner. A repeated downloading state only refreshes the
        // progress.
        if(state != currentState) {
            currentState = state;
            switch (state) {
                case Download.STATE_DOWNLOADING:
                    setIndeterminate(false);
                    setProgress(getPercentage.get() / 100);
                    break;
                case Download.STATE_COMPLETED:
                case Download.STATE_FAILED:
                case STATE_LICENSE_EXPIRED:
                    stop();
                    invalidateSelf();
                    return;
                default:
                    setIndeterminate(true);
                    break;
            }
        }else if(state == Download.STATE_DOWNLOADING){
            setProgress(getPercentage.get() / 100);
        }
        // Reached on every call except a transition into a completed, failed or expired state; the
        // redraws come from animator ticks, so an idle animator is started here.
        if(!isRunning()){
            start();
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Scales the 116-unit design square to the smaller side of the bounds, e.g. 58 px gives f
        // = 0.5; every path restores the canvas before returning.
        int smallDimension = Math.min(getBounds().width(),
                getBounds().height());
        canvas.save();
        final int bounds = 116;
        float f = smallDimension / (float)bounds;
        canvas.scale(f, f);
        // Completed, failed, expired and no-download states draw only an icon, without an arc.
        if (currentState == Download.STATE_COMPLETED) {
            downloadedDrawable.setTint(mPrimaryColor);
            downloadedDrawable.setTintMode(PorterDuff.Mode.SRC_ATOP);
            downloadedDrawable.setBounds(0, 0, bounds, bounds);
            downloadedDrawable.draw(canvas);
            canvas.restore();
            return;
        } else if (currentState == Download.STATE_FAILED ||
            currentState == STATE_LICENSE_EXPIRED) {
            // The same warning icon tells the two cases apart by colour: error colour for a failed
            // download, primary colour for an expired license.
            errorDrawable.setTint(currentState == Download.STATE_FAILED ? mErrorColor : mPrimaryColor);
            errorDrawable.setTintMode(PorterDuff.Mode.SRC_ATOP);
            errorDrawable.setBounds(0, 0, bounds, bounds);
            errorDrawable.draw(canvas);
            canvas.restore();
            return;
        } else if (currentState == -1) {
            downloadDrawable.setTint(mPrimaryColor);
            downloadDrawable.setTintMode(PorterDuff.Mode.SRC_ATOP);
            downloadDrawable.setBounds(0, 0, bounds, bounds);
            downloadDrawable.draw(canvas);
            canvas.restore();
            return;
        }

        // Downloading draws its icon under a 14-unit ring inset by 7 more units, so the oval spans
        // 17 to 99; the spinner is a bare 6-unit arc on the oval from 10 to 106.
        int border;
        if (currentState == Download.STATE_DOWNLOADING) {
            downloadingDrawable.setTint(mPrimaryColor);
            downloadingDrawable.setTintMode(PorterDuff.Mode.SRC_ATOP);
            downloadingDrawable.setBounds(0, 0, bounds, bounds);
            downloadingDrawable.draw(canvas);

            mPaint.setStrokeWidth(14f);
            border = 7;
        } else {
            mPaint.setStrokeWidth(6f);
            border = 0;
        }

        // Reapplied on each frame so that a colour passed to setColor shows on the arc as well.
        mPaint.setColor(mPrimaryColor);
        canvas.drawArc(10 + border, 10 + border,
                bounds - 10 - border, bounds - 10 -  border,
                arcStart, arcSweep, false,
                mPaint);

        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        return mAnimator.isRunning();
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
        float start;
        float sweep;
        // Indeterminate: an animated value of 0.25 gives a start of 0° with a fixed 270° sweep, so
        // the gap turns once per cycle. Determinate: a progress of 0.5 gives 180° from the top.
        if (indeterminate) {
            start = ((float) animation.getAnimatedValue()) * 360 -
                    90f; //The actual (interpolated) data value is fraction * 360
            sweep = 270f;
        } else {
            start = -90f;
            sweep = progress * 360f;
        }
        arcStart = start;
        arcSweep  = sweep;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * Used for the icon tints and the arc; invalidateSelf shows it at once, even when no animation
     * is running.
     */
    public void setColor(int color) {
        mPrimaryColor = color;
        mPaint.setColor(mPrimaryColor);
        // Force the drawable to be redrawn using the new color
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    /**
     * Only the failed-state warning icon uses this colour.
     */
    public void setErrorColor(int color) {
        mErrorColor = color;
        invalidateSelf();
    }

    /**
     * changingIndeterminate changes only while the animator runs; the mode itself is read on the
     * next animator tick.
     */
    public void setIndeterminate(boolean indeterminate) {
        boolean isRunning = isRunning();
        if(isRunning) {
            changingIndeterminate = !changingIndeterminate && indeterminate != this.indeterminate;
        }
        this.indeterminate = indeterminate;
    }

    /**
     * Expects a fraction rather than a percentage, with no clamping; the change shows on the next
     * animator tick.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public void start() {
        if(isRunning()){
            return;
        }
        // Clears the arc so that no stale angles are drawn before the first tick.
        arcStart = 0f;
        arcSweep = 0f;
        changingIndeterminate = false;
        mAnimator.start();
    }

    @Override
    public void stop() {
        if(!isRunning()){
            return;
        }
        mAnimator.end();
    }

    /**
     * A null download stops the animation and goes back to the idle icon. A pending request is
     * passed as state 0, which ExoPlayer defines as STATE_QUEUED, so it shows the spinner.
     */
    public void update(@Nullable OfflineDownload download){
        PrivirelDownloadManager manager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        if(download == null){
            stop();
            currentState = -1;
            invalidateSelf();
        } else {
            updateState(
                    download.getRequestPending() ? 0 : download.getState(),
                    () -> manager.getLicenseValidity(download),
                    () -> download.getDownloadPercentage()
            );
        }
    }

    /**
     * Same as the overload above, but reads the state and percentage straight from ExoPlayer's
     * Download.
     */
    public void update(@Nullable Download download){
        PrivirelDownloadManager manager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        if(download == null){
            stop();
            currentState = -1;
            invalidateSelf();
        } else {
            updateState(
                    download.state,
                    () -> manager.getLicenseValidity(download),
                    () -> download.getPercentDownloaded()
            );
        }
    }
}
