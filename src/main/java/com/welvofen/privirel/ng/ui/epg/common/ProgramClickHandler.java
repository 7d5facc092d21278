/*
 * Forwards a tap on a guide row to the registered listener with the Program stored as the row's
 * plain view tag; taps are dropped while no listener is set or the tag is null.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import android.view.View;

import privirel.ng.data.Program;

public class ProgramClickHandler implements View.OnClickListener {
    private OnProgramClickedListener mListener;

    @Override
    public void onClick(View view) {
        // The associated program is fetched from a tag

        final Program program = (Program) view.getTag();
        if (program != null && mListener != null) {
            // Open the program detail

            mListener.onProgramClicked(program);
        }
    }

    /**
     * Only one listener is kept, and passing null turns clicks off.
     */
    public void setListener(OnProgramClickedListener listener) {
        this.mListener = listener;
    }

    public interface OnProgramClickedListener {
        void onProgramClicked(Program p);
    }
}
