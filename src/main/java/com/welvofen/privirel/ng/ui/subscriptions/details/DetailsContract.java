/*
 * Shows one subscribed contract: its id, validity period, price, price description, the devices it
 * covers, and an end-subscription button. bind reads the product directly and takes the formatted
 * strings from SubscriptionsUtil. Each optional label is shown only when its value is non-null.
 * The button hands the bound product to the consumer passed to the constructor.
 */
package com.welvofen.privirel.ng.ui.subscriptions.details;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionsUtil;

import java.util.function.Consumer;

import privirel.ng.mediamorph.data.SubscribedCrmProduct;

public class DetailsContract extends RecyclerView.ViewHolder {

    private TextView contractID;
    private TextView validityLabel;
    private TextView priceLabel;
    private TextView priceDescriptionLabel;
    private TextView subscribedToText;
    private IconButton endSubscriptionButton;

    /**
     * Raw Consumer that receives the SubscribedCrmProduct whose button was tapped.
     */
    private Consumer endSubscription;

    public DetailsContract(@NonNull View itemView, Consumer endSubscription) {
        super(itemView);
        contractID = itemView.findViewById(R.id.contract_id);
        validityLabel = itemView.findViewById(R.id.validity_label);
        priceLabel = itemView.findViewById(R.id.price_label);
        priceDescriptionLabel = itemView.findViewById(R.id.price_description);
        subscribedToText = itemView.findViewById(R.id.subscribed_to_text);
        endSubscriptionButton = itemView.findViewById(R.id.end_subscription_button);

        this.endSubscription = endSubscription;
    }

    public void bind(SubscribedCrmProduct product) {
        Context ctx = itemView.getContext();

        // The contract id is inserted into the contract_id format string rather than shown on its
        // own.
        contractID.setText(ctx.getString(R.string.contract_id, product.getContractId()));

        // Every optional row follows the same pattern: set the text and show it when non-null,
        // otherwise set it to GONE. This way a recycled holder never keeps a previous contract's
        // text visible.
        if (product.getValidityPeriod() != null) {
            validityLabel.setText(product.getValidityPeriod());
            validityLabel.setVisibility(View.VISIBLE);
        } else{
            validityLabel.setVisibility(View.GONE);
        }

        String priceString = SubscriptionsUtil.getPriceString(ctx, product);
        if (priceString != null) {
            priceLabel.setText(priceString);
            priceLabel.setVisibility(View.VISIBLE);
        } else {
            priceLabel.setVisibility(View.GONE);
        }

        String priceDescriptionString = SubscriptionsUtil.getPriceDescriptionString(ctx, product);
        if (priceDescriptionString != null) {
            priceDescriptionLabel.setText(priceDescriptionString);
            priceDescriptionLabel.setVisibility(View.VISIBLE);
        } else {
            priceDescriptionLabel.setVisibility(View.GONE);
        }

        String subscribedToDevicesString = SubscriptionsUtil.getSubscribedToDevicesString(ctx, product);
        if (subscribedToDevicesString != null) {
            subscribedToText.setText(subscribedToDevicesString);
            subscribedToText.setVisibility(View.VISIBLE);
        } else {
            subscribedToText.setVisibility(View.GONE);
        }

        // When a closed time is present, the button is hidden and its listener is left as it was.
        // Otherwise the button is shown and rebound.
        if (product.getContractClosedTime() != null) {
            endSubscriptionButton.setVisibility(View.GONE);
        } else {
            endSubscriptionButton.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, so it captures the product currently shown
            // rather than one from an earlier bind.
            endSubscriptionButton.setOnClickListener((v) -> endSubscription.accept(product));
        }
    }
}
