/*
 * Shows service products in a grid and opens the purchase screen for the one whose button is
 * tapped. The products travel through fragment arguments as a serializable ArrayList, are read
 * back in onViewCreated, and are handed to SvodPurchaseSelectionAdapter with this fragment as the
 * click listener. On a click, the ServiceProduct tag on the button decides which
 * ProgramLibraryPurchaseFragment replaces the content of fragment_container, and the back stack
 * entry lets Back return to this list.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.ListSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.ServiceProduct;

public class SvodPurchaseSelectionFragment extends Fragment implements View.OnClickListener
{
    private final static String KEY_PRODUCTS = "key_products";

    public static Fragment newInstance(List<ServiceProduct> packages)
    {
        Fragment fragment = new SvodPurchaseSelectionFragment();
        Bundle extras = new Bundle();
        // The list is copied into an ArrayList because putSerializable needs a Serializable value;
        // a null list would throw here in the ArrayList constructor.
        extras.putSerializable(KEY_PRODUCTS, new ArrayList<>(packages));
        fragment.setArguments(extras);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.generic_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // This is an unchecked cast. The arguments are non-null only when the fragment was built
        // through newInstance.
        ArrayList<ServiceProduct> packages = (ArrayList<ServiceProduct>) getArguments().getSerializable(KEY_PRODUCTS);

        // The inflated layout's root must itself be a RecyclerView, or this cast throws
        // ClassCastException.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.addItemDecoration(new ListSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.program_library_item_padding)));
        recyclerView.setAdapter(new SvodPurchaseSelectionAdapter(packages, this));
        // The column count comes from a resource, so it can differ by configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.product_purchase_grid_columns)));
    }

    @Override
    public void onClick(View view)
    {
        // The tag is set by ViewHolder.update; a click on a view with no tag does nothing.
        ServiceProduct product = (ServiceProduct) view.getTag();
        if (product != null)
        {
            Fragment fragment = ProgramLibraryPurchaseFragment.newInstance(product);
            FragmentManager fragmentManager = requireFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, "purchase_service");
            // Adding this to the back stack lets Back pop the purchase fragment and restore this
            // list.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
