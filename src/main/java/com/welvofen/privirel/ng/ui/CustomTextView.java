/*
 * Text view built on ProxyTextView that applies a custom typeface from its attributes and style
 * when constructed. It can shorten text with a trailing ".." to fit one line at its current width.
 * After setSingleLineText, it draws that text directly instead of using normal drawing. When
 * dynamic max lines is on, it derives its line limit from its laid-out height on each layout.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welvofen.privirel.R;

public class CustomTextView extends ProxyTextView {

    private boolean dynamicMaxLines = false;
    private int maxLines = -1; // -1 = not set
    private String fastSingleLineText;

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.customTextViewStyle);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The typeface lookup is skipped in the layout editor preview.
        if (isInEditMode())
            return;

        Typeface typeface = TypefaceHandler.getCustomTypeface(context, attrs, defStyle, R.style.Widget_TextView_Custom);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /**
     * Shortens text with a trailing ".." so that it fits on a single line within the view's bounds.
     */
    public String breakToSingleLineText(String text) {
        if (text == null || text.length() <= 0) {
            return text;
        }

        TextPaint textPaint = getPaint();
        // Width left for text after the compound paddings, taken from the current layout, so the
        // result depends on the view already being laid out.
        float maxWidth = (float) (getWidth() - getCompoundPaddingRight() - getCompoundPaddingLeft());
        int l = textPaint.breakText(text, true, maxWidth, null);

        if (l >= text.length()) {
            return text;
        } else {
            // Two more characters are dropped to make room for the dots, which are not measured
            // themselves. For example, if 20 characters of a 30-character text fit, the first 18
            // are kept, trimmed, and followed by "..".
            int kl = Math.max(0, l - 2);
            return text.substring(0, kl).trim() + "..";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no fast text set, drawing falls back to the normal TextView path.
        if (fastSingleLineText == null) {
            super.onDraw(canvas);
            return;
        }

        TextPaint textPaint = getPaint();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());

        // fontMetrics.top is negative, so negating it puts the baseline far enough down for the
        // tallest glyph to start at the top padding.
        float y = -fontMetrics.top + getCompoundPaddingTop();
        float x = getCompoundPaddingLeft();

        canvas.drawText(fastSingleLineText, x, y, textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only when enabled and when both the height and the line height are positive, which
        // avoids dividing by zero. For example, 100 px of height with 24 px lines gives 4 lines,
        // but never fewer than the minimum lines.
        if (dynamicMaxLines && bottom - top > 0 && getLineHeight() > 0) {
            maxLines = getHeight() / getLineHeight();
            setMaxLines(Math.max(getMinLines(), maxLines));
        }
    }

    public void setDynamicMaxLines(boolean dynamic) {
        dynamicMaxLines = dynamic;
        requestLayout();
    }

    public void setSingleLineText(String text) {
        // setText keeps the regular text in step for measuring; passing null returns drawing to
        // the normal path.
        fastSingleLineText = text;
        setText(text);
    }
}
