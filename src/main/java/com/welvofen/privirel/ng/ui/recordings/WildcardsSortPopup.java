/*
 * Shows a small frameless dropdown at the top-right, just below the action bar, listing four ways
 * to sort wildcard rules (start time, name, channel, folder), each with its current direction, and
 * passes the tapped choice to the fragment set as this dialog's target. It reuses the recordings
 * sort menu layout: the channel row is bound to sort_duration and the folder row to
 * sort_description. State is read from the wildcard manager's SortByManager. onCreate,
 * onCreateView and onStart set the style, position, dim and width, and a tap forwards the key
 * through SortPopupListener and then closes the popup.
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

public class WildcardsSortPopup extends DialogFragment implements View.OnClickListener
{
    /** A listener which receives an event that the main view needs to be changed */
    public interface SortPopupListener
    {
        /** Called when sort order is changed */
        void onSortChanged(RestAPI.WildcardsSortBy sortBy);
    }

    private View mainView;
    private View timeSortItem;
    private View nameSortItem;
    private View channelSortItem;
    private View folderSortItem;

    /**
     * Fills one row. Ascending shows arrow_down; any other value, null included, shows arrow_up.
     * The row is marked selected only when it is the active sort key.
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
            // A target fragment that does not implement SortPopupListener makes this cast throw;
            // the catch below swallows it so the popup still closes. With no target fragment, no
            // callback is made.
            SortPopupListener listener = (SortPopupListener)getTargetFragment();
            if(listener != null)
            {
                // Rows are matched by reference to the stored views, so a click from any other
                // view sends nothing.
                if(clickedView == timeSortItem)
                    listener.onSortChanged(RestAPI.WildcardsSortBy.StartTime);
                else if(clickedView == nameSortItem)
                    listener.onSortChanged(RestAPI.WildcardsSortBy.Name);
                else if(clickedView == channelSortItem)
                    listener.onSortChanged(RestAPI.WildcardsSortBy.Channel);
                else if(clickedView == folderSortItem)
                    listener.onSortChanged(RestAPI.WildcardsSortBy.Folder);
            }
        }
        catch(Exception ex)
        {
            //Target fragment is not a sort listener, just close the popup
        }

        // Runs in every case, including after a failed cast.
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Relies on the dialog that DialogFragment has already created for this fragment.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.RIGHT);

        // Reads the theme's action bar height, falling back to 0 when the attribute is absent.
        TypedArray actionbarItems = getActivity().getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        int actionbarHeight = (int)actionbarItems.getDimension(0, 0);
        actionbarItems.recycle();

        WindowManager.LayoutParams params = window.getAttributes();
        // Offsets from the top-right corner set by the gravity above; y equal to the bar height
        // places the popup just under the action bar.
        params.x = 0;
        params.y = actionbarHeight;
        window.setAttributes(params);

        mainView = inflater.inflate(R.layout.recordings_sort_menu, null);
        timeSortItem = mainView.findViewById(R.id.sort_time);
        timeSortItem.setOnClickListener(this);
        nameSortItem = mainView.findViewById(R.id.sort_name);
        nameSortItem.setOnClickListener(this);
        // Layout ids come from the shared recordings menu, so these two rows keep its duration and
        // description ids.
        channelSortItem = mainView.findViewById(R.id.sort_duration);
        channelSortItem.setOnClickListener(this);
        folderSortItem = mainView.findViewById(R.id.sort_description);
        folderSortItem.setOnClickListener(this);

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
        // The dim flag stays set but with zero strength, so nothing behind is darkened.
        windowParams.dimAmount = 0f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);

        // The width comes from a dimension resource, and the height wraps the rows.
        window.setLayout(getResources().getDimensionPixelSize(R.dimen.sort_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Public so the owner can refresh the rows while the popup is open. It reads the active key
     * and each key's own order from the wildcard SortByManager, casting the stored key to
     * WildcardsSortBy.
     */
    public void updateViewsWithCurrentSortInfo()
    {
        SortByManager sortByManager = PrivirelApplication.getInstance().getWildcardManager().getSortByManager();
        RestAPI.WildcardsSortBy selectedSortBy = (RestAPI.WildcardsSortBy)sortByManager.getSortBy();
        RestAPI.WildcardsSortBy sortBy;
        RestAPI.SortOrder sortOrder;

        // Each block reads one key's order, picks the matching text and marks the row selected if
        // it is the active key. Example: with Channel active and Descending, the channel row shows
        // sort_name_descending with arrow_up and is selected.
        sortBy = RestAPI.WildcardsSortBy.StartTime;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(timeSortItem, getString(R.string.sort_time),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_time_ascending) : getString(R.string.sort_time_descending),
                sortOrder, sortBy.equals(selectedSortBy));

        sortBy = RestAPI.WildcardsSortBy.Name;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(nameSortItem, getString(R.string.sort_name),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_name_ascending) : getString(R.string.sort_name_descending),
                sortOrder, sortBy.equals(selectedSortBy));

        sortBy = RestAPI.WildcardsSortBy.Channel;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(channelSortItem, getString(R.string.sort_channel),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_name_ascending) : getString(R.string.sort_name_descending),
                sortOrder, sortBy.equals(selectedSortBy));

        sortBy = RestAPI.WildcardsSortBy.Folder;
        sortOrder = sortByManager.getSortOrderBySortBy(sortBy);
        updateSortItemView(folderSortItem, getString(R.string.sort_folder),
                RestAPI.SortOrder.Ascending.equals(sortOrder) ? getString(R.string.sort_name_ascending) : getString(R.string.sort_name_descending),
                sortOrder, sortBy.equals(selectedSortBy));
    }
}
