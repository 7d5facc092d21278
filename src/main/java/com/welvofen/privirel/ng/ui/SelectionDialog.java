/*
 * Shows a frameless dialog listing string options with one marked as selected, and reports the
 * tapped option's index to the parent fragment. The options, the selected index and a request code
 * come from the fragment arguments under "options", "selection" and "request_code"; without
 * arguments the list is empty and both numbers are 0. A tap is passed back as
 * onActivityResult(requestCode, optionIndex, null) on the parent fragment, after which the dialog
 * dismisses itself.
 */
package com.welvofen.privirel.ng.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

import java.util.List;

public class SelectionDialog extends DialogFragment implements SelectionOptionAdapter.SelectionListener {
    private List options;
    private int selection;
    private int requestCode = 0;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SelectionOptionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate, so they are in place just before the
        // adapter is built.
        Bundle args = getArguments();

        if (args != null) {
            options = args.getStringArrayList("options");
            selection = args.getInt("selection");
            requestCode = args.getInt("request_code");
        }

        recyclerView = (RecyclerView) inflater.inflate(R.layout.generic_recycler_view, container, false);

        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new SelectionOptionAdapter(options, selection, this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return recyclerView;
    }

    @Override
    public void optionSelected(int option) {
        // Only a parent fragment receives the result; when the dialog has none, the choice is
        // dropped and the dialog still closes.
        Fragment targetFragment = getParentFragment();

        if (targetFragment != null) {
            // The chosen option's index is sent as the result code, with no Intent.
            targetFragment.onActivityResult(requestCode, option, null);
        }

        dismiss();
    }
}
