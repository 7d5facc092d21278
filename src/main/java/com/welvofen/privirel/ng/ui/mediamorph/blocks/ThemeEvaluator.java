package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.squareup.picasso.Picasso;

import privirel.ng.mediamorph.data.Logo;
import privirel.ng.mediamorph.data.ThemeDefinition;

/**
 * Resolves colors and logos from a theme, falling back to its parent theme.
 * Without either, a theme based on the current app theme is used.
 */

public class ThemeEvaluator {

    private final ThemeDefinition theme;
    private final ThemeDefinition parent;

    /**
     * Only when both definitions are null is an app-theme-based one created; with just one
     * present, the other field stays null and lookups fall back across them.
     */
    public ThemeEvaluator(ThemeDefinition parent, ThemeDefinition theme, Context context) {
        if (parent == null && theme == null) {
            this.parent = null;
            this.theme = ThemeDefinition.createAppThemeBasedThemeDefinition(context);
        } else {
            this.parent = parent;
            this.theme = theme;
        }
    }


    public ThemeDefinition getParent() {
        return parent;
    }

    private String getLogoUrl(int maxHeight) {
        // The theme's logo wins over the parent's; with neither, the empty string still gets the
        // query parameters, so callers check hasLogo first.
        String logoUrl = hasLogo(theme) ? theme.getLogo().getLink().getHref()
                : (hasLogo(parent) ? parent.getLogo().getLink().getHref() : "");
        // Asks for a PNG at the given height, e.g. height 48 appends h=48 and fm=png.
        return Uri.parse(logoUrl).buildUpon()
                .appendQueryParameter("h", String.valueOf(maxHeight))
                .appendQueryParameter("fm", "png")
                .build().toString();
    }

    private static boolean hasHref(Logo logo) {
        return logo.getLink() != null && logo.getLink().getHref() != null;
    }

    private static boolean hasLogo(ThemeDefinition def) {
        return def != null && def.getLogo() != null && hasHref(def.getLogo());
    }

    public boolean hasColor(ThemeDefinition.Color tag) {
        // True if either theme has a non-empty value for the tag.
        return (theme != null && !TextUtils.isEmpty(theme.getColor(tag))) || (parent != null && !TextUtils.isEmpty(parent.getColor(tag)));
    }

    public int getColor(ThemeDefinition.Color tag) {
        // Like hasColor, this falls back to the parent when the theme has no value for the tag;
        // call it only when hasColor is true.
        final ThemeDefinition currentTheme = theme != null && !TextUtils.isEmpty(theme.getColor(tag)) ? theme : parent;
        return currentTheme != null ? Color.parseColor(currentTheme.getColor(tag)) : 0;
    }

    public boolean hasLogo() {
        return hasLogo(theme) || hasLogo(parent);
    }

    public void apply(ThemeDefinition.Color tag, TextView... views) {
        for (TextView view: views) {
            if (view != null) {
                applyColor(tag, view);
                applyColor(tag, view.getBackground());
                // The compound drawable tint is set only when a themed color exists.
                if (hasColor(tag)) {
                    TextViewCompat.setCompoundDrawableTintList(view, ColorStateList.valueOf(getColor(tag)));
                }
                for (Drawable drawable : view.getCompoundDrawables()) {
                    applyColor(tag, drawable);
                }
            }
        }
    }

    public void applyColor(ThemeDefinition.Color tag, Drawable drawable) {
        if (drawable != null && hasColor(tag)) {
            // mutate keeps the filter from spreading to other users of the same drawable state.
            drawable.mutate().setColorFilter(getColor(tag), PorterDuff.Mode.SRC_IN);
        }
    }

    public void applyColor(ThemeDefinition.Color tag, TextView view) {
        if (hasColor(tag)) {
            view.setTextColor(getColor(tag));
        }
    }

    public void applyLogo(final ImageView logo) {
        if (!hasLogo())
            return;

        // The logo height is known only after measure, so loading waits for the first pre-draw and
        // then removes the listener so it loads once.
        logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                logo.getViewTreeObserver().removeOnPreDrawListener(this);
                final String url = getLogoUrl(logo.getMeasuredHeight());
                Picasso.get().load(url).into(logo);
                return true;
            }
        });
    }

    /**
     * Returns 0 unless both themes exist, the theme has a neutral color and it differs from the parent's, so a background is drawn
     * only when the theme overrides the parent.
     */
    public int getBackgroundColor() {
        if (parent == null || theme == null || TextUtils.isEmpty(theme.getColor(ThemeDefinition.Color.NEUTRAL)) ||
                TextUtils.equals(parent.getColor(ThemeDefinition.Color.NEUTRAL), theme.getColor(ThemeDefinition.Color.NEUTRAL))
                )
            return 0;

        return Color.parseColor(theme.getColor(ThemeDefinition.Color.NEUTRAL));
    }
}
