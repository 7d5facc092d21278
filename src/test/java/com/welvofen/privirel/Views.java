package com.welvofen.privirel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds shown views by their text, and taps them as a user would. */
public final class Views {
    private Views() {
    }

    /** The first visible text view under root that shows exactly this text, or null. */
    public static TextView withText(View root, String text) {
        // Searches depth first in child order and skips invisible subtrees.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals works for any CharSequence, including styled text; the match is exact and
        // case-sensitive.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest clickable view holding it. */
    public static void tap(View view) {
        // The view or one of its ancestors must be clickable.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        // performClick runs the click listener as a tap would, without going through touch events.
        view.performClick();
    }
}
