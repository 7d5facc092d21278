/*
 * Paints the rounded background of an icon button as a filled rounded rectangle plus an inset
 * stroke, with colors picked from the button type, the pressed state and the enabled state. Colors
 * start from app color resources and can be replaced by applyTheme or the two setters, each of
 * which redraws. The framework reports pressed and enabled through onStateChange, which stores
 * them in two flags that draw reads, so the drawable reacts to touch only while it is set as a
 * view's drawable.
 */
package com.welvofen.privirel.ng.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;

import privirel.ng.mediamorph.data.ThemeDefinition;

public class ButtonBackgroundDrawable extends Drawable {

    private final Context context;
    /**
     * Chooses which color rule draw applies; fixed at construction.
     */
    private final IconButton.ButtonType type;

    /**
     * Base colors per button type; the disabled color replaces every type's fill while the view is
     * disabled.
     */
    private int colorPrimaryBackground;
    private int colorLinkblueBackground;
    private int colorLightBackground;
    private int colorLightInverseBackground;
    private int colorDiabledBackground;

    private final Paint strokePaint;
    private final Paint fillPaint;

    /**
     * Copy of the latest bounds from onBoundsChange, read by draw.
     */
    private final Rect bounds;

    /**
     * Starts as enabled and not pressed until the first onStateChange arrives.
     */
    private boolean enabled;
    private boolean touching;

    public ButtonBackgroundDrawable(Context context, IconButton.ButtonType type) {
        this.context = context;
        this.type = type;
        colorPrimaryBackground = ContextCompat.getColor(context, R.color.primary_button_background);
        colorLinkblueBackground = ContextCompat.getColor(context, R.color.secondary_blue_600);
        colorLightBackground = ContextCompat.getColor(context, R.color.neutral_700);
        colorLightInverseBackground = ContextCompat.getColor(context, R.color.white);
        colorDiabledBackground = ContextCompat.getColor(context, R.color.neutral_300);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 2 dp converted to pixels for the screen density, e.g. 6 px at
        // density 3; draw also uses it as the corner radius and half of it as the stroke inset.
        strokePaint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics()
        ));
        strokePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        bounds = new Rect();
        enabled = true;
        touching = false;
    }

    /**
     * Scales red, green and blue by 0.9 and truncates while keeping alpha, so 255 becomes 229 and
     * 200 becomes 180; used as the pressed fill of the filled types.
     */
    private int darkenColor(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * 0.9f),
                (int) (Color.green(color) * 0.9f),
                (int) (Color.blue(color) * 0.9f));
    }

    /**
     * Replaces only the colors the theme defines and keeps earlier values for the rest; the
     * light-inverse border is not themed here. Invalidates so the next draw uses the new colors.
     */
    public void applyTheme(ThemeEvaluator theme) {
        if (theme.hasColor(ThemeDefinition.Color.BUTTON)) {
            colorPrimaryBackground = theme.getColor(ThemeDefinition.Color.BUTTON);
        }
        if (theme.hasColor(ThemeDefinition.Color.LINK)) {
            colorLinkblueBackground = theme.getColor(ThemeDefinition.Color.LINK);
        }
        if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
            colorLightBackground = theme.getColor(ThemeDefinition.Color.NEUTRAL_700);
        }
        if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_300)) {
            colorDiabledBackground = theme.getColor(ThemeDefinition.Color.NEUTRAL_300);
        }
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Zero is a fully transparent color, so any part a type leaves at zero draws nothing
        // visible.
        int col_border = 0;
        int col_fill = 0;

        // Determine correct color
        switch (type) {
            case PRIMARY -> {
                if (touching) {
                    col_fill = darkenColor(colorPrimaryBackground);
                } else {
                    col_fill = colorPrimaryBackground;
                }
            }
            case LINKBLUE -> {
                if (touching) {
                    col_fill = darkenColor(colorLinkblueBackground);
                } else {
                    col_fill = colorLinkblueBackground;
                }
            }
            // Outlined type: the border always shows, while the faint white fill (alpha 13 of 255)
            // appears only while pressed.
            case LIGHT -> {
                col_fill = Color.argb(13, 255, 255, 255);
                col_border = colorLightBackground;
                if (!touching) {
                    col_fill = 0;
                }
            }
            case LIGHT_INVERSE -> {
                col_fill = Color.argb(13, 255, 255, 255);
                col_border = colorLightInverseBackground;
                if (!touching) {
                    col_fill = 0;
                }
            }
            // Text-only type: no border, and an opaque light gray fill only while pressed.
            case LINK -> {
                col_fill = 0;
                if (touching) {
                    col_fill = 0xFFF2F2F2;
                }
                col_border = 0;
            }
        }

        // The disabled state wins over the type and press rules: no border and the disabled fill.
        if (!enabled) {
            col_border = 0;
            col_fill = colorDiabledBackground;
        }

        strokePaint.setColor(col_border);
        fillPaint.setColor(col_fill);

        // A stroke is centered on its path, so insetting by half its width keeps the whole stroke
        // inside the bounds.
        float radius = strokePaint.getStrokeWidth() / 2f;

        // The fill covers the full bounds with a corner radius equal to the stroke width; at
        // density 3 that is 6 px, and the stroke below is inset by 3 px with the same radius.
        canvas.drawRoundRect(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom,
                strokePaint.getStrokeWidth(),
                strokePaint.getStrokeWidth(),
                fillPaint
        );
        canvas.drawRoundRect(
                bounds.left + radius,
                bounds.top + radius,
                bounds.right - radius,
                bounds.bottom - radius,
                strokePaint.getStrokeWidth(),
                strokePaint.getStrokeWidth(),
                strokePaint
        );
    }

    /**
     * Reported as translucent because fills can be transparent or partly transparent and the
     * corners are rounded.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Must return true, otherwise the framework never calls onStateChange and the pressed and
     * disabled colors never appear.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
    }

    /**
     * Each flag is true only when its attribute appears in the state array, so an array without
     * state_enabled counts as disabled. Returns whether either flag changed, which tells the
     * framework a redraw is needed, and invalidates only in that case.
     */
    @Override
    protected boolean onStateChange(int[] state) {
        boolean updateEnabled = false;
        boolean updatePressed = false;
        for (int attr : state) {
            if (attr == android.R.attr.state_enabled) {
                updateEnabled = true;
            }
            if (attr == android.R.attr.state_pressed) {
                updatePressed = true;
            }
        }

        boolean changed = updateEnabled != enabled || updatePressed != touching;
        enabled = updateEnabled;
        touching = updatePressed;

        if (changed) {
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
    }

    /**
     * Passed to both paints; draw changes only their colors, so the filter stays in effect.
     */
    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
    }

    /**
     * Sets the border color used by the LIGHT type and redraws.
     */
    public void setLightButtonColor(int lightButtonColor) {
        this.colorLightBackground = lightButtonColor;
        invalidateSelf();
    }

    /**
     * Sets the PRIMARY fill color and redraws.
     */
    public void setPrimaryColor(int primaryColor) {
        this.colorPrimaryBackground = primaryColor;
        invalidateSelf();
    }
}
