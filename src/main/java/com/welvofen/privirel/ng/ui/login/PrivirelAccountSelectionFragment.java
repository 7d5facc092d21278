/*
 * Shows stored credentials below a header row and lets the user pick exactly one before
 * continuing; with no credentials it shows an empty-state view with an order button instead. The
 * adapter keeps its choice in a CollectionSingleSelection, whose listener enables the continue
 * button, and every tap rebinds all rows so the bold and activated look follows the one selected
 * row. The selection holds adapter positions, which are one higher than account indexes because
 * row 0 is the header. The chosen credential, a cancel, or an order press goes to the listener
 * inherited from the base class, and the selected position is carried across recreation in the
 * saved state bundle.
 */
package com.welvofen.privirel.ng.ui.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.ui.controls.IconButton;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.authentication.PrivirelCredential;

public class PrivirelAccountSelectionFragment extends AccountLoginFragmentBase {

    private static final int  TYPE_ACCOUNT = 1;
    private static final int  TYPE_HEADER  = 0;
    private static final String EXTRA_ACCOUNTS = "accounts";
    /**
     * Row 0 is the header and rows 1..n show accounts[0..n-1], so every position here is offset by
     * one from the account list.
     */
    private class PrivirelAccountSelectionAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        /**
         * Holds adapter positions, not account indexes; -1 means no row is selected.
         */
        CollectionSingleSelection selection = new CollectionSingleSelection();
        List<PrivirelCredential>    accounts;

        public PrivirelAccountSelectionAdapter(List<PrivirelCredential> accountList) {
            this.accounts = accountList;
            selection.setOnSelectionChangedListener(new OnSelectionChangedListener() {
                @Override
                public void selectionChanged(int index) {
                    // Runs on every select or deselect, so the continue button is enabled exactly
                    // while a row is selected; continueButton is assigned in onCreateView before
                    // any tap can reach this.
                    continueButton.setEnabled(selection.getSelectedPosition() != -1);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Add 1 for the header view.
            return accounts.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_ACCOUNT;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {

            // The header has nothing to bind.
            if (position == 0) {
                return;
            }
            // The adapter position is what the selection stores, and the account index is one
            // less, e.g. position 1 binds accounts[0].
            boolean selectionState = selection.isSelected(position);
            holder.bind(accounts.get(position - 1), selectionState);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position at click time rather than the bound position,
                    // since the listener lives across rebinds; tapping the selected row deselects
                    // it, tapping any other row moves the selection there.
                    int     index = holder.getAdapterPosition();
                    boolean set   = !selection.isSelected(index);
                    selectPosition(index, set);
                }
            });
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {

                case TYPE_HEADER: {
                    View headerView = LayoutInflater
                            .from(getContext())
                            .inflate(R.layout.regs_account_selection_header, parent, false);

                    return new ItemViewHolder(headerView);
                }

                case TYPE_ACCOUNT: {
                    View accountView = LayoutInflater
                            .from(getContext())
                            .inflate(R.layout.regs_account_selection_item, parent, false);

                    return new PrivirelAccountItemViewHolder(accountView);
                }

                default:
                    return null;
            } // Switch
        }

        public void selectPosition(int position, boolean state) {
            selection.setSelected(position, state);
            // Rebinds every row, not only the two that changed, so the previously selected row
            // loses its bold and activated state.
            this.notifyDataSetChanged();
        }

    }

    private class PrivirelAccountItemViewHolder extends ItemViewHolder {

        private TextView userName;

        public PrivirelAccountItemViewHolder(View itemView) {
            super(itemView);
            userName = (TextView)itemView.findViewById(R.id.username);
        }

        @Override
        public void bind(PrivirelCredential account, boolean selectionState) {

            userName.setText(account.getUsername());
            itemView.setActivated(selectionState);
            if(selectionState) {
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
            } else {
                // Typeface.create derives a normal-weight face from the current one; setTypeface
                // with NORMAL would keep a face that is already bold, so a deselected row would
                // stay bold.
                userName.setTypeface(Typeface.create(userName.getTypeface(), Typeface.NORMAL));
            }
        }
    }

    /**
     * Used as is for the header, whose empty bind lets both row kinds share one holder type.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(PrivirelCredential account, boolean selectionState) {
        }
    }

    public class CollectionSingleSelection {

        private int                   selectedPosition = -1;
        private OnSelectionChangedListener listener;


        private void notifySelectionChange(int index) {
            if (listener != null) {
                listener.selectionChanged(index);
            }
        }

        public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
            this.listener = listener;
        }

        public boolean isSelected(int index) {
            return selectedPosition == index;
        }

        /**
         * Selecting replaces any earlier choice; deselecting clears only the current row and
         * otherwise changes nothing and notifies no one. With row 2 selected, setSelected(3,
         * false) keeps 2 silently, while setSelected(2, false) sets -1 and passes 2 to the
         * listener.
         */
        public void setSelected(int index, boolean selected) {

            if (selected) {
                selectedPosition = index;
            } else if (index == selectedPosition) {
                // Deselecting the current entry clears the selection.
                selectedPosition = -1;
            } else {
                return;
            }

            this.notifySelectionChange(index);
        }

        public int getSelectedPosition() {
            return this.selectedPosition;
        }

    }

    public interface OnSelectionChangedListener {
        public void selectionChanged(int index);
    }

    private ProgressBar                 progressBar;
    private IconButton                  continueButton;
    private PrivirelAccountSelectionAdapter adapter;

    static public PrivirelAccountSelectionFragment newInstance(List<PrivirelCredential> accounts) {
        PrivirelAccountSelectionFragment    fragment  = new PrivirelAccountSelectionFragment();
        Bundle          arguments = new Bundle();

        // Bundle only stores an ArrayList, so any List is copied into one; onCreateView reads it
        // back under the same key.
        arguments.putParcelableArrayList(EXTRA_ACCOUNTS, new ArrayList<PrivirelCredential>(accounts));
        fragment.setArguments(arguments);
        return fragment;
    }

    private void cancelSelection() {
        listener.cancelSelection();
    }

    @Override
    public boolean handleBackNavigation() {
        cancelSelection();
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {


        @SuppressWarnings("unchecked")
        ArrayList<PrivirelCredential> accounts  = getArguments().getParcelableArrayList(EXTRA_ACCOUNTS);
        View                        mainView  = inflater.inflate(R.layout.regs_account_selection, container, false);

        // An empty or missing list takes the else branch, where adapter, continueButton and
        // progressBar stay null; the save and restore methods check adapter for that case.
        if (!Utility.isEmpty(accounts)) {
            RecyclerView recycler = (RecyclerView) mainView.findViewById(R.id.account_list);

            recycler.setLayoutManager(new LinearLayoutManager(getContext()));
            recycler.setAdapter(adapter = new PrivirelAccountSelectionAdapter(accounts));

            continueButton = (IconButton)mainView.findViewById(R.id.continue_button);
            // Stays disabled until the selection listener reports a selected row.
            continueButton.setEnabled(false);
            continueButton.setText(R.string.button_next);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Turns the adapter position into an account index: the header sits at 0, so
                    // position 3 picks accounts[2].
                    final int index = adapter.selection.getSelectedPosition() - 1; // Account selected index.

                    if (index != -1) {

                        progressBar.setVisibility(View.VISIBLE);
                        listener.select(adapter.accounts.get(index));
                    }
                }
            });

            // Assigned after the click listener is installed, which works because the listener
            // reads it only when the button is tapped.
            progressBar = (ProgressBar)mainView.findViewById(R.id.regs_login_progress);

        } else {

            mainView.findViewById(R.id.account_list_layout).setVisibility(View.GONE);
            mainView.findViewById(R.id.no_accounts_scroll_view).setVisibility(View.VISIBLE);

            mainView.findViewById(R.id.regs_account_selection_order_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {

                        // Passes the button's view id so the listener can tell which action was
                        // chosen.
                        listener.userSelection(R.id.regs_account_selection_order_button);
                    }
                }
            });
        }

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("login-credentials-selection-view");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (adapter != null) {
            // Saves the adapter position with the header offset included, so restore hands it
            // straight back to selectPosition.
            savedState.putInt("selected_index", adapter.selection.getSelectedPosition());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // There is no saved state on first creation and no adapter when the account list was
        // empty.
        if (savedInstanceState == null || adapter == null) return;

        int index = savedInstanceState.getInt("selected_index", -1);
        if (index != -1) {
            // Goes through selectPosition so the listener re-enables the continue button and the
            // rows are rebound with the right style.
            adapter.selectPosition(index, true);
        }

    }
}
