package com.welvofen.privirel.ng.ui.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

import java.util.ArrayList;

import privirel.model.Utility;
import privirel.ng.data.Coupon;

/**
 * A dialog listing newly redeemed discounts through RedeemCodeResultsAdapter. newInstance stores
 * the coupon list and the coupon row layout in the arguments, and onCreateView reads them back,
 * then builds a vertical list whose footer button dismisses the dialog. On TV devices the dialog
 * window is made full screen in onStart.
 */
public class RedeemCodeResultsDialogFragment extends DialogFragment
{
    /**
     * Row layout handed to the adapter; set from the arguments in onCreateView.
     */
    private int adapterItemLayout;
    private ArrayList<Coupon> coupons;

    public RedeemCodeResultsDialogFragment()
    {
        // Required empty public constructor
    }

    public static RedeemCodeResultsDialogFragment newInstance(ArrayList<Coupon> newDiscounts, int adapterItemLayout)
    {
        RedeemCodeResultsDialogFragment fragment = new RedeemCodeResultsDialogFragment();

        Bundle arguments = new Bundle();
        // Stored as a parcelable list, so Coupon must be Parcelable for this to compile.
        arguments.putParcelableArrayList(ARG_NEW_DISCOUNTS, newDiscounts);
        arguments.putInt(ARG_LAYOUT, adapterItemLayout);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The window is resized in onStart, once the dialog exists.
        if (Utility.isDeviceTV())
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Read arguments
        Bundle arguments = getArguments();
        // Without arguments, coupons stays null, which the adapter shows as only a header and a
        // footer.
        if (arguments != null)
        {
            coupons = arguments.getParcelableArrayList(ARG_NEW_DISCOUNTS);
            // coupon_item is used only when the arguments carry no layout entry.
            adapterItemLayout = arguments.getInt(ARG_LAYOUT, R.layout.coupon_item);
        }

        // Inflate the layout for this fragment
        final View fragmentView = inflater.inflate(R.layout.ng_fragment_redeem_code_results_dialog, container, false);
        final RecyclerView discountsRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.discounts_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        discountsRecyclerView.setLayoutManager(layoutManager);
        // Row heights depend on the layouts and the number of coupons, so the list does not assume
        // a fixed size.
        discountsRecyclerView.setHasFixedSize(false);

        // The footer's continue button closes this dialog.
        RedeemCodeResultsAdapter discountsAdapter = new RedeemCodeResultsAdapter(getActivity(), coupons, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        }, adapterItemLayout);
        discountsRecyclerView.setAdapter(discountsAdapter);

        return fragmentView;
    }

    /**
     * Bundle keys shared by newInstance and onCreateView.
     */
    private static final String ARG_NEW_DISCOUNTS = "arg_new_discounts";
    private static final String ARG_LAYOUT = "arg_layout";
}
