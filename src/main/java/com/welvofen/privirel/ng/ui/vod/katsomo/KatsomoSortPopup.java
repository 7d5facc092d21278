package com.welvofen.privirel.ng.ui.vod.katsomo;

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
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.katsomo.KatsomoAPI;

/**
 * Dialog listing three sort options; the choice goes to the target fragment, which must implement
 * SortPopupListener to receive it.
 */
public class KatsomoSortPopup extends DialogFragment implements View.OnClickListener {

    public interface SortPopupListener {
        /**
         * Called when the sort mode has been changed
         *
         * @param sort
         */
        void onSortChanged(final KatsomoAPI.Sort sort);
    }

    private KatsomoDataProvider mDataProvider;

    // View representing the whole contents of the dialog (this view is added/replaced to the dialog)
    private View mMainView;
    // Each sort menu item in the dialog
    private View mNameSortItem;
    private View mRecentlyAddedSortItem;
    private View mProductionYearSortItem;

    /**
     * Lifecycle and fragment creation
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    /**
     * Setup dialog window after view has been created.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Window window = getDialog().getWindow();

        // Set the dim amount to zero, so that the whole UI remains visible
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0;

        // Behind-dimming stays enabled, but with dimAmount 0 nothing behind the dialog is
        // darkened.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // Apply new window attributes
        window.setAttributes(windowParams);

        // Set dialog box width
        final int dialogWidth = getResources().getDimensionPixelSize(R.dimen.sort_dialog_width);
        // Width is set here because the view is inflated without a parent, so its root layout
        // params are dropped.
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Setup dialog view, gravity, position and called views
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Window window = getDialog().getWindow();

        // Set gravity to right top -- this aligns the dialog to the top right of the screen
        window.setGravity(Gravity.TOP | Gravity.RIGHT);

        // Finds action bar height
        TypedArray actionbarSizeTypedArray = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Falls back to 0 when the theme has no actionBarSize, which puts the dialog at the very
        // top edge.
        int actionBarHeight = (int) actionbarSizeTypedArray.getDimension(0, 0);
        actionbarSizeTypedArray.recycle();

        // Reposition dialog to be below (relative to top) the action bar.
        // i.e. put the dialog in the top right corner of content area (the area between top and bottom action bar)
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        // With TOP|RIGHT gravity, y is measured down from the top edge. For example, a 56 px
        // action bar puts the dialog 56 px down.
        params.y = actionBarHeight;
        window.setAttributes(params);

        mMainView = inflater.inflate(R.layout.katsomo_sort_menu, null);

        mNameSortItem = mMainView.findViewById(R.id.sort_name);
        mNameSortItem.setOnClickListener(this);

        mRecentlyAddedSortItem = mMainView.findViewById(R.id.sort_recently_added);
        mRecentlyAddedSortItem.setOnClickListener(this);

        mProductionYearSortItem = mMainView.findViewById(R.id.sort_production_year);
        mProductionYearSortItem.setOnClickListener(this);

        final Bundle args = getArguments();
        // Without arguments the id is 0. That never matches the check below, so the Katsomo
        // provider is used.
        long libId = args != null ? args.getLong("library") : 0;

        // The C More library uses its own data provider, everything else uses the Katsomo one
        mDataProvider = libId == 9223372036854775805L
                ? PrivirelApplication.getInstance().getCmoreDataProvider()
                : PrivirelApplication.getInstance().getKatsomoDataProvider();

        updateViewsWithCurrentSortInfo();

        return mMainView;
    }

    /**
     * Read current sort setting to correctly render views
     */
    public void updateViewsWithCurrentSortInfo() {
        // Only valid after onCreateView, since mDataProvider and the item views are set there.
        // Constant-first equals lets a null sort leave every item unselected instead of throwing.
        final KatsomoAPI.Sort sort = mDataProvider.getSort();
        updateSortItemView(mNameSortItem, getString(R.string.sort_name), getString(R.string.sort_name_ascending), KatsomoAPI.Sort.Alphabetical.equals(sort));
        updateSortItemView(mRecentlyAddedSortItem, getString(R.string.sort_recently_added), getString(R.string.sort_time_descending), KatsomoAPI.Sort.DateAdded.equals(sort));
        updateSortItemView(mProductionYearSortItem, getString(R.string.sort_release_year), getString(R.string.sort_time_descending), KatsomoAPI.Sort.ProductionDate.equals(sort));
    }

    /**
     * Update given sort item view to correctly state description. Also mark if the given item is selected or not.
     * @param itemView
     * @param title
     * @param description
     * @param isSelected    True, if this sort method is selected
     */
    private void updateSortItemView(View itemView, String title, String description, boolean isSelected) {
        TextView itemNameTextView = (TextView) itemView.findViewById(R.id.sort_item_name);
        TextView itemDescriptionTextView = (TextView) itemView.findViewById(R.id.sort_item_description);
        ImageView itemSortOrderView = (ImageView) itemView.findViewById(R.id.sort_item_sort_order_image);

        // The sort-order image is hidden for every item, so direction is shown only by the
        // description text.
        itemSortOrderView.setVisibility(View.GONE);
        itemNameTextView.setText(title);
        itemDescriptionTextView.setText(description);
        // At most one item is selected, since each item is compared against the same single sort
        // value.
        itemView.setSelected(isSelected);
    }

    /**
     * Called when one of the sort options is selected
     */
    @Override
    public void onClick(final View v) {
        try {
            // A target fragment that does not implement SortPopupListener throws
            // ClassCastException here. It is swallowed below, so no callback is made.
            final SortPopupListener listener = (SortPopupListener) getTargetFragment();

            // With no target fragment set, the selection is dropped.
            if (listener != null) {
                if (v == mNameSortItem) {
                    listener.onSortChanged(KatsomoAPI.Sort.Alphabetical);
                } else if (v == mRecentlyAddedSortItem) {
                    listener.onSortChanged(KatsomoAPI.Sort.DateAdded);
                } else if (v == mProductionYearSortItem) {
                    listener.onSortChanged(KatsomoAPI.Sort.ProductionDate);
                }
            }
        } catch (final Exception e) {
            // Do nothing
        }
        // This runs outside the try, so the dialog closes even without a listener, on an unmatched
        // view, or when the callback throws.
        this.dismiss();
    }
}
