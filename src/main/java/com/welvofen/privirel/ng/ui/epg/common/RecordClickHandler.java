/*
 * Forwards a tap on a record button to the listener's setTimerClicked with the Program held in the
 * button's plain tag, ignoring taps when no listener is set or no program is tagged.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import android.view.View;

import privirel.ng.data.Program;

public class RecordClickHandler implements View.OnClickListener {
    private OnRecordClickedListener mListener;

    @Override
    public void onClick(View view) {
        // The associated program is fetched from a tag

        final Program program = (Program) view.getTag();
        if (program != null && mListener != null) {
            // Open recording/schedule selection dialog

            mListener.setTimerClicked(program);
        }
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setListener(OnRecordClickedListener listener) {
        this.mListener = listener;
    }

    public interface OnRecordClickedListener {
        void setTimerClicked(Program p);
    }
}
