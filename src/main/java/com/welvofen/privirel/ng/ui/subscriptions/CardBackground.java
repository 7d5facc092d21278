package com.welvofen.privirel.ng.ui.subscriptions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.welvofen.privirel.R;

/**
 * Worker class to create a ribbon with a text
 */
public class CardBackground extends Drawable {
    // used paths
    private final Path ribbonPath;
    /**
     * Darker fold of the ribbon, drawn behind the main ribbon band.
     */
    private final Path ribbonBacksidePath;
    private final Path textPath;

    // also used locators and colors
    private LinearGradient gradient;
    private String text;
    private String textToDraw;
    private final int shadowColor;
    private float margin;
    final private float backgroundRadius;

    // paints and text paint used to draw the ribbon and text
    private final TextPaint textPaint = new TextPaint();
    private final Paint ribbonPaint;
    private final Paint backgroundPaint;

    public CardBackground(Context context) {
        super();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAntiAlias(true);
        textPaint.setElegantTextHeight(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                context.getResources().getDisplayMetrics()));
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.open_sans_bold));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.card_background));
        backgroundPaint.setAntiAlias(true);

        ribbonPaint = new Paint();
        ribbonPaint.setStyle(Paint.Style.FILL);
        ribbonPaint.setColor(ContextCompat.getColor(context, R.color.secondary_blue_600));
        ribbonPaint.setAntiAlias(true);

        shadowColor = ContextCompat.getColor(context, R.color.ribbon_shadow);

        ribbonPath = new Path();
        ribbonBacksidePath = new Path();
        textPath = new Path();
        backgroundRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
    }

    // darkens a certain colour with given channel value (int)
    private int darken(int c) {
        // Scales one channel to 60%, for example 200 becomes 120.
        return (int) (0.6f * c);
    }

    // recalculate the path, text size and gradient based on new dimension
    private void recalculate() {
        // Without text there is no ribbon, so the paths are not built and draw only paints the
        // background.
        if (text == null) {
            return;
        }
        final float width = getBounds().width();

        ribbonPath.reset();
        // Ribbon geometry is relative to the width: the band runs diagonally across the top-left
        // corner between 13.02% and 22.97% of the width, pushed outwards by margin.
        ribbonPath.moveTo(0.1302f * width, -margin);
        ribbonPath.lineTo(0.2297f * width, -margin);
        ribbonPath.lineTo(-margin, 0.2297f * width);
        ribbonPath.lineTo(-margin, 0.1302f * width);
        ribbonPath.close();

        ribbonBacksidePath.reset();
        ribbonBacksidePath.moveTo(0.2297f * width, -margin);
        ribbonBacksidePath.lineTo(0.2442f * width, 0);
        ribbonBacksidePath.lineTo(0.0f, 0.2442f * width);
        ribbonBacksidePath.lineTo(-margin, 0.2297f * width);
        ribbonBacksidePath.close();

        float topShadow = 0.1302f * width;
        float bottomShadow = 0.2297f * width;

        // These steps place the shadow and text line halfway across the band; for width 100 and
        // margin 0, topShadow becomes 6.51 plus the offset and bottomShadow 11.485.
        topShadow -= margin;
        bottomShadow -= margin;
        topShadow /= 2;
        bottomShadow /= 2;

        final float shadowOffset = 0.2832f * (bottomShadow - topShadow);

        topShadow += shadowOffset;

        final float secondBottom = bottomShadow - shadowOffset;

        // the gradient is an orthogonal to ribbon direction
        gradient = new LinearGradient(
                secondBottom, secondBottom,
                (0.2442f * width) / 2, (0.2442f * width) / 2,
                shadowColor, Color.TRANSPARENT,
                Shader.TileMode.CLAMP
        );

        // text path runs diagonally along the ribbon
        textPath.reset();
        // Both ends lie on the diagonal x + y = 2 * secondBottom, centred at (secondBottom,
        // secondBottom), so the text runs along the band.
        textPath.moveTo(secondBottom - topShadow, secondBottom + topShadow);
        textPath.lineTo(secondBottom + topShadow, secondBottom - topShadow);

        // calculate how many chars can fit the given path
        final float availableWidth = (float) Math.hypot(
                topShadow * 2,
                -topShadow * 2);
        // Text longer than the diagonal length is cut and ends with an ellipsis.
        textToDraw = TextUtils.ellipsize(text, textPaint, availableWidth, TextUtils.TruncateAt.END).toString();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        // background rectangle for ribbon
        if (textToDraw == null) {
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, backgroundRadius, backgroundRadius, backgroundPaint);
            return;
        }

        // first darken a copy of the color reference
        final int color = ribbonPaint.getColor();
        // Channels are unpacked so the backside can use a darker shade while keeping the original
        // alpha.
        final int alpha = 0xFF & (color >> 24);
        final int red = 0xFF & (color >> 16);
        final int green = 0xFF & (color >> 8);
        final int blue = 0xFF & color;
        ribbonPaint.setColor(Color.argb(alpha, darken(red), darken(green), darken(blue)));
        canvas.drawPath(ribbonBacksidePath, ribbonPaint);

        // draw the rest of the ribbon
        ribbonPaint.setColor(color);
        canvas
                .drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, backgroundRadius,
                        backgroundRadius, backgroundPaint);
        // The gradient shadow is drawn over the darkened backside, then the shader is cleared so
        // the main band is a solid fill.
        ribbonPaint.setShader(gradient);
        canvas.drawPath(ribbonBacksidePath, ribbonPaint);
        ribbonPaint.setShader(null);
        canvas.drawPath(ribbonPath, ribbonPaint);

        // draw the text on the text path
        canvas.drawTextOnPath(textToDraw, textPath, 0, 0, textPaint);
    }

    @Override
    public void setAlpha(int i) {
        // ignore
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // ignore
    }

    @Override
    public int getOpacity() {
        // Reported as transparent because the rounded corners leave parts of the bounds unpainted.
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void getOutline(Outline outline) {

        Rect bounds = getBounds();
        outline.setAlpha(1);
        // The outline is used for elevation shadows; its corner radius is a fixed 5 pixels, not
        // backgroundRadius.
        outline.setRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, 5);

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Path geometry depends on the bounds width, so it is rebuilt on every size change.
        recalculate();
        invalidateSelf();
    }

    /**
     * Sets the margin of the ribbon corner
     *
     * @param margin the margin size in pixels
     */
    public void setMargin(float margin) {
        this.margin = margin;
        recalculate();
        invalidateSelf();
    }

    /**
     * Sets the color shown in ribbon
     *
     * @param color the color to use
     */
    public void setRibbonColor(int color) {
        this.ribbonPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * Sets the text of the ribbon
     *
     * @param text null or the text to use on the ribbon
     */
    public void setText(String text) {
        if (text != null) {
            // Text is shown in upper case; a null text removes the ribbon.
            text = text.toUpperCase();
        } else {
            textToDraw = null;
        }
        this.text = text;
        recalculate();
        invalidateSelf();
    }
}
