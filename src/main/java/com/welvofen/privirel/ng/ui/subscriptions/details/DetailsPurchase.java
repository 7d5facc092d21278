/*
 * Lets the user pick one of a product's payment options and subscribe with it. bind selects the
 * first option, fills the large price summary, and shows all options in a horizontal list. Tapping
 * a row calls setSelectedOption, which updates the summary and asks the adapter to redraw the old
 * and new rows. selectedOption is the state shared by all parts: the adapter reads it to style
 * rows, and the action button sends it with the product to the BiConsumer given at construction.
 */
package com.welvofen.privirel.ng.ui.subscriptions.details;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.IconButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import privirel.ng.mediamorph.data.CrmProduct;

public class DetailsPurchase extends RecyclerView.ViewHolder {

    /**
     * Compared by identity (==), not equals, both here and in the adapter.
     */
    private CrmProduct.PaymentOption selectedOption;

    private TextView price;
    private TextView priceUnit;
    private TextView priceDescription;
    private IconButton actionButton;
    private RecyclerView paymentOptions;
    private PaymentOptionAdapter adapter;
    /**
     * Raw BiConsumer that receives the product and the currently selected PaymentOption.
     */
    private BiConsumer subscribeFunction;

    public DetailsPurchase(@NonNull View itemView, BiConsumer subscribeFunction) {
        super(itemView);
        price = itemView.findViewById(R.id.price);
        priceUnit = itemView.findViewById(R.id.price_unit);
        priceDescription = itemView.findViewById(R.id.price_description);
        actionButton = itemView.findViewById(R.id.action_button);
        paymentOptions = itemView.findViewById(R.id.payment_options);
        this.subscribeFunction = subscribeFunction;
    }

    private void setSelectedOption(CrmProduct.PaymentOption option) {

        // Reselecting the current option returns at once, so neither the summary nor the rows are
        // redrawn.
        if (option == selectedOption) {
            return;
        }
        // Prices are stored in cents: 1299 becomes 12.99f before it is formatted through
        // euro_cent_template.
        price.setText(itemView.getResources().getString(R.string.euro_cent_template, option.getPrice()/100f));
        // Monthly options show the price_unit string; the others show a plain euro sign.
        if (option.isMonthlyPayment()) {
            priceUnit.setText(R.string.price_unit);
        } else {
            priceUnit.setText("€");
        }

        // Discounted options tint both price texts with the accent color; the others use the
        // primary text color.
        int tintColor = ContextCompat.getColor(itemView.getContext(), option.getHasDiscount() ? R.color.elisa_orange : R.color.primary_text);
        price.setTextColor(tintColor);
        priceUnit.setTextColor(tintColor);

        priceDescription.setText(option.getTerms());

        // On the first selection there is no previous row to refresh. In bind the adapter is not
        // yet created when this runs, so this check keeps it from being touched then.
        if (selectedOption != null) {
            int oldPos = adapter.options.indexOf(selectedOption);
            int newPos = adapter.options.indexOf(option);
            // Only the two affected rows are redrawn, and onBindViewHolder reapplies the selected
            // and unselected styles to them.
            adapter.notifyItemChanged(oldPos);
            adapter.notifyItemChanged(newPos);
        }
        // Assigned last so the indexOf lookup above still finds the previous option.
        selectedOption = option;
    }

    public void bind(CrmProduct product) {

        List<CrmProduct.PaymentOption> options = product.getPaymentOptions();
        // Requires at least one payment option, since get(0) throws on an empty list. The first
        // option is the default selection.
        CrmProduct.PaymentOption paymentOption = options.get(0);
        // Selection happens before the adapter exists, so the first rows are bound with this
        // option already marked as selected.
        setSelectedOption(paymentOption);

        adapter = new PaymentOptionAdapter();
        adapter.options = options;
        LinearLayoutManager layoutManagerHorizontal = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false);
        paymentOptions.setLayoutManager(layoutManagerHorizontal);
        paymentOptions.setAdapter(adapter);

        // The lambda reads selectedOption when tapped, not when bound, so it sends the row the
        // user picked last.
        actionButton.setOnClickListener((v) -> subscribeFunction.accept(product, selectedOption));
    }

    private class PaymentHolder extends RecyclerView.ViewHolder {

        TextView discountPeriod;
        TextView price;
        TextView fixedPeriod;
        /**
         * Set in onBindViewHolder. The click listener reads this field at click time, so a
         * recycled holder selects the option it currently shows.
         */
        CrmProduct.PaymentOption option;

        public PaymentHolder(@NonNull View itemView) {
            super(itemView);
            discountPeriod = itemView.findViewById(R.id.discount_period);
            price = itemView.findViewById(R.id.price);
            fixedPeriod = itemView.findViewById(R.id.fixed_period);
            // The listener is created once per holder. It calls the outer DetailsPurchase's method
            // because PaymentHolder is an inner, non-static class.
            itemView.setOnClickListener((v) -> setSelectedOption(option));
        }
    }

    private class PaymentOptionAdapter extends RecyclerView.Adapter<PaymentHolder> {

        private List<CrmProduct.PaymentOption> options;

        public PaymentOptionAdapter() {
            options = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        @NonNull
        @Override
        public PaymentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_option_holder, parent, false);
            return new PaymentHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PaymentHolder holder, int position) {
            CrmProduct.PaymentOption option = options.get(position);
            // Identity comparison with the outer selection decides this row's activated state,
            // tint color and bold weight.
            boolean selected = option == selectedOption;
            holder.itemView.setActivated(selected);
            int tintColor = ContextCompat.getColor(itemView.getContext(), selected ? R.color.secondary_blue_600 : R.color.neutral_500);

            holder.discountPeriod.setTextColor(tintColor);
            holder.price.setTextColor(tintColor);
            holder.fixedPeriod.setTextColor(tintColor);

            // Passing the current typeface keeps the font family and changes only the style.
            holder.discountPeriod.setTypeface(holder.discountPeriod.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
            holder.price.setTypeface(holder.price.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);

            // Discount text appears only for discounted options, and getDiscount is read only in
            // that case.
            if (option.getHasDiscount()) {
                holder.discountPeriod.setVisibility(View.VISIBLE);
                holder.discountPeriod.setText(option.getDiscount().getDescription());
            }else {
                holder.discountPeriod.setVisibility(View.GONE);
            }

            // Example: a monthly option of 990 cents is formatted from 9.9f and followed by the
            // price_unit string, while a one-off option ends in €.
            holder.price.setText(holder.itemView.getResources().getString(R.string.euro_cent_template, option.getPrice()/100f) + " " +
                    (option.isMonthlyPayment() ? holder.itemView.getResources().getString(R.string.price_unit) : "€"));
            Integer fixedPeriodNullable = option.getFixedTermDurationMonths();
            // A null duration counts as zero and shows not_fixed_term. A value of 12 fills
            // fixed_term_template with 12.
            int fixedPeriod = fixedPeriodNullable != null ? fixedPeriodNullable.intValue() : 0;

            if (fixedPeriod > 0) {
                holder.fixedPeriod.setText(holder.itemView.getResources().getString(R.string.fixed_term_template, fixedPeriod));
            } else {
                holder.fixedPeriod.setText(R.string.not_fixed_term);
            }

            // Stored last, so the holder's click listener always matches the row's displayed
            // content.
            holder.option = option;
        }
    }
}
