/*
 * Shows bank logos in a RecyclerView, loading each image with Glide and tagging each row view with
 * its BankData so that one shared click listener can tell which bank was tapped. setBanks replaces
 * the whole list. Rows only appear after setEnabled(true), because the item count stays zero while
 * the adapter is disabled.
 */
package com.welvofen.privirel.ng.ui.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.BankData;

public class BanksAdapter extends RecyclerView.Adapter<BanksAdapter.BankViewHolder> {

    private View.OnClickListener clickListener;

    private List<BankData> banks = new ArrayList<>();

    private boolean enabled = false;

    public BanksAdapter(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // While disabled, this reports zero rows even when banks holds data, so toggling enabled
        // hides or shows the list without reloading it.
        return enabled ? banks.size() : 0;
    }

    @Override
    public void onBindViewHolder(BankViewHolder holder, int position) {
        BankData bankData = banks.get(position);

        Glide.with(holder.itemView.getContext())
                .load(bankData.getLogoUrl())
                .into(holder.bankImage);

        // The shared click listener has no position argument, so it can find the tapped bank only
        // through this tag.
        holder.itemView.setTag(bankData);
    }

    @Override
    public BankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bank_item, parent, false);

        return new BankViewHolder(v, clickListener);
    }

    public void setBanks(List<BankData> banks) {
        // The contents are copied into the adapter's own list, so later changes to the caller's
        // list do not reach the adapter until setBanks is called again.
        this.banks.clear();

        this.banks.addAll(banks);

        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        // A full refresh runs only on a real change; repeated calls with the same value do
        // nothing.
        if (this.enabled != enabled) {
            this.enabled = enabled;

            notifyDataSetChanged();
        }
    }

    static class BankViewHolder extends RecyclerView.ViewHolder {
        private ImageView bankImage;

        BankViewHolder(View view, View.OnClickListener clickListener) {
            super(view);

            bankImage = view.findViewById(R.id.bank_image);

            view.setOnClickListener(clickListener);
        }
    }
}
