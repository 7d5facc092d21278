/*
 * Each constant pairs a label, a colour resource and one program type, and matches a program by
 * comparing its type with that type.
 */
package com.welvofen.privirel.ng.ui.epg;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

import com.welvofen.privirel.R;

import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;

/**
 * Kinds of programs the user can have highlighted in the guide, each with its own colour.
 */
public enum EpgHighlightOption {
    MOVIES(R.string.movies_folder_name, R.color.elisa_orange, RestProgram.Type.movie),
    SERIES(R.string.series_folder_name, R.color.subscription_ribbon_green, RestProgram.Type.series);

    private final int name;
    private final int color;
    private final RestProgram.Type programType;

    EpgHighlightOption(@StringRes int name, @ColorRes int color, RestProgram.Type programType) {
        this.name = name;
        this.color = color;
        this.programType = programType;
    }

    @StringRes
    public int getName() {
        return name;
    }

    @ColorRes
    public int getColor() {
        return color;
    }

    /**
     * A program of any other type, or with no type, matches no constant.
     */
    public boolean matches(Program program) {
        return program.getType() == programType;
    }
}
