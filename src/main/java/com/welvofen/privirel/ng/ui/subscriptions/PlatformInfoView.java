package com.welvofen.privirel.ng.ui.subscriptions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Shows service platform information to user.
 * <p>
 * A view with a bubble-like shape.
 */
public class PlatformInfoView extends View {

    private final int[] location = new int[2];
    private final Rect outline;
    private final Paint backgroundPaint;
    private final Paint tickPaint;
    private final Path path;
    private ArrayList lineEnds;
    private String text;
    private int tickPosition;
    private TextPaint textPaint;
    private int maximumWidth = Integer.MAX_VALUE;

    public PlatformInfoView(Context context) {
        this(context, null);
    }

    public PlatformInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlatformInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tickPaint = new Paint();
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(1.5F);
        tickPaint.setColor(Color.LTGRAY);
        tickPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        path = new Path();
        outline = new Rect();
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRect(PlatformInfoView.this.outline);
                outline.setAlpha(1F);
            }
        });
        setWillNotDraw(false);
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setElegantTextHeight(true);
        lineEnds = new ArrayList();
    }

    private int darken(int color) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.6F), (int) (Color.green(color) * 0.6F),
                (int) (Color.blue(color) * 0.6F));
    }

    /**
     * Primitive implementation of a measurement spec evaluation.
     *
     * @param measureSpecMode Measurement spec mode.
     * @param measureSpecSize Measurement spec size.
     * @param defaultSize     Default size.
     * @return Size in pixels.
     */
    private int getSize(int measureSpecMode, int measureSpecSize, int defaultSize) {
        // An AT_MOST spec clamps the preferred size, and an UNSPECIFIED spec takes the preferred
        // size as is.
        if (measureSpecMode == MeasureSpec.EXACTLY) {
            return measureSpecSize;
        } else if (measureSpecMode == MeasureSpec.AT_MOST) {
            return Math.min(measureSpecSize, defaultSize);
        } else {
            return defaultSize;
        }
    }

    /**
     * Returns a drawable that supplies outline for the contained bubble.
     *
     * @return Bubble outline drawable.
     */
    public Drawable getOutlineDrawable() {
        return new OutlineDrawable();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // The tick triangle is filled and stroked before the body rectangle is painted over it.
        // This hides the tick's top edge where it meets the bubble.
        canvas.drawPath(path, backgroundPaint);
        canvas.drawPath(path, tickPaint);
        canvas.drawRect(outline, backgroundPaint);
        // Draw lines
        float textHeight = textPaint.descent() - textPaint.ascent();
        // Each pass draws the characters from the previous line end (j) up to lineEnds[i]. The
        // first line starts at 0, and j is only read from the list after i has advanced.
        for (int i = 0, j = 0; i < lineEnds.size(); i++, j = (Integer) lineEnds.get(i - 1)) {
            int lineEnd = (Integer) lineEnds.get(i);
            // The baseline is the top padding plus the ascent height plus one line height per
            // earlier line. With an ascent of -20 and a descent of 5, line 2 sits at paddingTop +
            // 20 + 2 * 25.
            canvas.drawText(text, j, lineEnd, getPaddingStart(),
                    getPaddingTop() + (-textPaint.ascent() + i * textHeight), textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The tick geometry is rebuilt only when the layout bounds change. A move that keeps
            // the same bounds, or a new tick position, relies on requestLayout changing the
            // bounds.
            getLocationOnScreen(location);
            float width = getWidth();
            float height = getHeight();
            float x = location[0];
            float tickHeight = (textPaint.descent() - textPaint.ascent()) / 2F;
            path.reset();
            // The tick X is given in screen space, so the view's own screen X is subtracted. The
            // tick is half a text line tall and half that wide, and it points down to the bottom
            // edge.
            path.moveTo(tickPosition - x + tickHeight / 2F, height - tickHeight - 1F);
            path.lineTo(tickPosition - x, height);
            path.lineTo(tickPosition - x - tickHeight / 2F, height - tickHeight - 1F);
            // The outline covers only the body above the tick, so elevation shadows leave out the
            // triangle.
            outline.set(0, 0, (int) width, (int) (height - tickHeight));
            invalidateOutline();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // The preferred width is the whole text on one line plus padding, capped by maximumWidth.
        // A null text makes measureText throw, so setText must be called before the first measure.
        float maxWidthForText = textPaint.measureText(text) + getPaddingLeft() + getPaddingRight();
        width = getSize(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec),
                (int) (Math.min(maxWidthForText, maximumWidth)));
        int maxLines = 0;
        int wordEnd = 0;
        int charStart = 0;
        float maxLineWidth = 0F;
        lineEnds.clear();
        boolean lastWasWhitespace = false;
        // This is a greedy word wrap. A break is considered at the start of each word and at the
        // end of the text. While the text from charStart fits in the content width, wordEnd moves
        // forward to the latest word start.
        for (int i = 1; i <= text.length(); i++) {
            if (i == (text.length()) || (!Character.isWhitespace(text.charAt(i)) && lastWasWhitespace)) {
                if (textPaint.measureText(text, charStart, i) <= width - getPaddingLeft() - getPaddingRight() &&
                        i != (text.length())) {
                    wordEnd = i;
                } else {
                    // If not even one word fits (charStart == wordEnd), the overlong word is kept
                    // whole on its own line. At the end of the text, everything left goes onto the
                    // final line when it fits; else the last word is measured again on a line of its own.
                    if (charStart == wordEnd || (i == (text.length())
                            && textPaint.measureText(text, charStart, i) <= width - getPaddingLeft() - getPaddingRight())) {
                        wordEnd = i;
                    }
                    maxLineWidth = Math.max(maxLineWidth, textPaint.measureText(text, charStart, wordEnd));
                    maxLines += 1;
                    lineEnds.add(wordEnd);
                    charStart = wordEnd;
                    wordEnd = i;
                    if (i == text.length() && charStart != i) i--;
                }
            }
            if (i != text.length()) {
                lastWasWhitespace = Character.isWhitespace(text.charAt(i));
            }
        }
        // There is half an extra line of height for the tick below the text. Three lines of height
        // 25 give 87.5 plus padding.
        float maxHeight = (textPaint.descent() - textPaint.ascent()) * (maxLines + 0.5F) + getPaddingTop() +
                getPaddingBottom();
        height = getSize(MeasureSpec.getMode(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec),
                (int) maxHeight);
        // The width shrinks to the widest wrapped line instead of using the measured spec width.
        // This means an EXACTLY width spec is not honoured here.
        setMeasuredDimension((int) maxLineWidth + getPaddingLeft() + getPaddingRight(), height);
    }

    /**
     * Sets the background color.
     *
     * @param color Color.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        // The tick stroke uses the background colour at 60% brightness and keeps its alpha. For
        // example, 200 becomes 120.
        tickPaint.setColor(darken(color));
        invalidate();
    }

    /**
     * Sets the maximum width.
     *
     * @param width Maximum width.
     */
    public void setMaximumWidth(int width) {
        maximumWidth = width;
        requestLayout();
    }

    /**
     * Sets the text.
     *
     * @param text Text.
     */
    public void setText(String text) {
        this.text = text;
        requestLayout();
    }

    /**
     * Sets the text color.
     *
     * @param color Color.
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the text size.
     *
     * @param size Text size in pixels.
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        requestLayout();
    }

    /**
     * Sets the position of the bubble tick.
     *
     * @param x the position of tick in pixels, relative screen space.
     */
    public void setTickPosition(int x) {
        // The value is in screen coordinates, and onLayout converts it relative to this view's
        // position on screen.
        tickPosition = x;
        requestLayout();
    }

    /**
     * Drawable implementation that only cares of the bubble outline.
     */
    private class OutlineDrawable extends Drawable {

        @Override
        public void draw(@NonNull Canvas canvas) {
        }

        @Override
        public int getOpacity() {
            // The drawable paints nothing. It exists only to report the bubble's outline
            // rectangle, for example for shadows outside this view.
            return PixelFormat.TRANSPARENT;
        }

        @Override
        public void getOutline(@NonNull Outline outline) {
            outline.setRect(PlatformInfoView.this.outline);
            outline.setAlpha(1F);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }
    }
}
