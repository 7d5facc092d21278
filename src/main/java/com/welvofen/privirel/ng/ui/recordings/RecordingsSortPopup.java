/*
 * Shows a small frameless dropdown at the top-right, just below the action bar, listing four ways
 * to sort recordings (start time, name, duration, description), each with its current direction,
 * and passes the tapped choice to the fragment set as this dialog's target. onCreate picks the
 * frameless style, and onCreateView positions the window, inflates the menu, wires clicks and
 * fills the rows from the recordings SortByManager. onStart turns off the background dim and fixes
 * the width. A tap on a row forwards its sort key through SortPopupListener and then closes the
 * popup.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.SortByManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.restapi.RestAPI;

public class RecordingsSortPopup extends DialogFragment implements View.OnClickListener
{
    /** A listener which receives an event that the main view needs to be changed */
    public interface SortPopupListener
    {
        /** Called when sort order is changed */
        void onSortChanged(RestAPI.RecordingsSortBy sortBy);
    }

    /**
     * Root of the inflated menu; the four row fields below are looked up inside it and are null
     * until onCreateView runs.
     */
    private View mainView;
    private View timeSortItem;
    private View nameSortItem;
    private View durationSortItem;
    private View descriptionSortItem;

    /**
     * Fills one row. Ascending shows arrow_down; any other value, null included, shows arrow_up,
     * because equals is called on the constant and so never throws. The row is marked selected
     * only when it is the active sort key.
     */
    private void updateSortItemView(final View sortItemView, final String name, final String description, final RestAPI.SortOrder sortOrder, final boolean isSelectedByUser)
    {
        TextView nameView = sortItemView.findViewById(R.id.sort_item_name);
        TextView descriptionView = sortItemView.findViewById(R.id.sort_item_description);
        ImageView sortOrderImageView = sortItemView.findViewById(R.id.sort_item_sort_order_image);
        nameView.setText(name);
        descriptionView.setText(description);
        if(RestAPI.SortOrder.Ascending.equals(sortOrder))
            sortOrderImageView.setImageResource(R.drawable.arrow_down);
        else
            sortOrderImageView.setImageResource(R.drawable.arrow_up);

        sortItemView.setSelected(isSelectedByUser);
    }

    @Override
    public void onClick(View clickedView)
    {
        try
        {
            // The cast throws ClassCastException when the target fragment does not implement
            // SortPopupListener; the catch below swallows it so the popup still closes. With no
            // target fragment, no callback is made.
            SortPopupListener listener = (SortPopupListener)getTargetFragment();
            if(listener != null)
            {
                // Rows are matched by reference to the stored views, so a click from any other
                // view sends nothing.
                if(clickedView == timeSortItem)
                    listener.onSortChanged(RestAPI.RecordingsSortBy.StartTime);
                else if(clickedView == nameSortItem)
                    listener.onSortChanged(RestAPI.RecordingsSortBy.Name);
                else if(clickedView == durationSortItem)
                    listener.onSortChanged(RestAPI.RecordingsSortBy.Duration);
                else if(clickedView == descriptionSortItem)
                    listener.onSortChanged(RestAPI.RecordingsSortBy.Description);
            }
        }
        catch(Exception ex)
        {
            //Target fragment is not a sort listener, just close the popup
        }

        // Runs in every case, including after a failed cast, so a tap always closes the popup.
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the standard dialog frame, and the look comes from the
        // fragmentDialog style.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Relies on the dialog already existing, which DialogFragment provides when it is shown as
        // a dialog.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.RIGHT);

        // Reads the theme's action bar height; if the theme does not define it the default of 0
        // applies and the popup sits at the very top.
        TypedArray actionbarItems = getActivity().getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        int actionbarHeight = (int)actionbarItems.getDimension(0, 0);
        actionbarItems.recycle();

        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP|RIGHT gravity these are offsets from the top-right corner. For example, a 56dp
        // bar at 3x density gives y = 168 px, which places the popup directly under the bar.
        params.x = 0;
        params.y = actionbarHeight;
        window.setAttributes(params);

        mainView = inflater.inflate(R.layout.recordings_sort_menu, null);
        timeSortItem = mainView.findViewById(R.id.sort_time);
        timeSortItem.setOnClickListener(this);
        nameSortItem = mainView.findViewById(R.id.sort_name);
        nameSortItem.setOnClickListener(this);
        durationSortItem = mainView.findViewById(R.id.sort_duration);
        durationSortItem.setOnClickListener(this);
        descriptionSortItem = mainView.findViewById(R.id.sort_description);
        descriptionSortItem.setOnClickListener(this);

        // Rows must be found before they can be filled.
        updateViewsWithCurrentSortInfo();
        return mainView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        WindowManager.LayoutParams windowParams = window.getAttributes();
        // The dim flag is set but with zero strength, so the screen behind stays undimmed.
        windowParams.dimAmount = 0f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);

        // The width comes from a dimension resource, and the height wraps the four rows.
        window.setLayout(getResources().getDimensionPixelSize(R.dimen.sort_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Public so the owner can refresh the rows while the popup is open. It reads the selected key
     * and each key's own order from the shared recordings SortByManager, casting the stored key to
     * RecordingsSortBy.
     */
    public void updateViewsWithCurrentSortInfo()
    {
        SortByManager sortByManager = PrivirelApplication.getInstance().getRecordingsManager().getSortByManager();
        RestAPI.RecordingsSortBy selectedSortBy = (RestAPI.RecordingsSortBy)sortByManager.getSortBy();
        RestAPI.RecordingsSortBy sortBy;
        RestAPI.SortOrder sortOrder;

        // Each block reads the order for one key, picks ascending or descending text and marks the
        // row selected if it is the active key. Example: if StartTime is active and Ascending, the
        // time row shows sort_time_ascending with arrow_down and is selected, while the other
        // three rows are not.
        sortBy = RestAPI.RecordingsSortBy.StartTime;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(timeSortItem, getString(R.string.sort_time),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_time_ascending) : getString(R.string.sort_time_descending),
                sortOrder, sortBy.equals(selectedSortBy));

        sortBy = RestAPI.RecordingsSortBy.Name;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(nameSortItem, getString(R.string.sort_name),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_name_ascending) : getString(R.string.sort_name_descending),
                sortOrder, sortBy.equals(selectedSortBy));

        sortBy = RestAPI.RecordingsSortBy.Duration;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(durationSortItem, getString(R.string.sort_duration),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_duration_ascending) : getString(R.string.sort_duration_descending),
                sortOrder, sortBy.equals(selectedSortBy));

        sortBy = RestAPI.RecordingsSortBy.Description;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(descriptionSortItem, getString(R.string.sort_description),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_name_ascending) : getString(R.string.sort_name_descending),
                sortOrder, sortBy.equals(selectedSortBy));
    }
}
