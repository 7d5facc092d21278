/*
 * Extends WatchableAdapter.ViewHolder and, when constructed, colors the inherited title view with
 * the theme's NEUTRAL_700 color, so the tint is applied once per holder.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.view.View;
import android.widget.TextView;

import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;

import privirel.ng.mediamorph.data.ThemeDefinition;

public class WatchableViewHolder extends WatchableAdapter.ViewHolder {

    WatchableViewHolder(View itemView, ThemeEvaluator themeEvaluator) {
        super(itemView);
        themeEvaluator.apply(
                ThemeDefinition.Color.NEUTRAL_700,
                title);
    }
}
