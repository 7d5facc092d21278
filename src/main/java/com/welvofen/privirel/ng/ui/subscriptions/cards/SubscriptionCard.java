/*
 * Binds one of the user's existing subscriptions into a reused list row. The constructor finds the
 * child views, wires the platform icons to a shared handler and keeps three callbacks supplied by
 * the owner. bind fills the row from a subscription and an optional account status. Text fields
 * come from SubscriptionsUtil helpers, and each field is hidden when its helper returns null. The
 * account status decides whether an activation button appears, and together with the contract's
 * closed time it selects the ribbon text and colour drawn by the card background.
 */
package com.welvofen.privirel.ng.ui.subscriptions.cards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.subscriptions.CardBackground;
import com.welvofen.privirel.ng.ui.subscriptions.PlatformAvailabilityUtil;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionsUtil;
import com.squareup.picasso.Picasso;

import java.util.function.Consumer;

import privirel.model.Utility;
import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

public class SubscriptionCard extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView validityLabel;
    private TextView priceLabel;
    private TextView priceDescription;
    private TextView subscribedToText;
    private IconButton activateButton;
    private IconButton showContractButton;
    private IconButton endSubscriptionButton;
    private ImageView logo;
    private ImageView deviceOnline, deviceMobile, deviceBox, deviceSmarttv;

    /**
     * Receives the account status when the activation button is tapped.
     */
    private Consumer<AccountStatus> activateFunction;
    /**
     * The wildcard accepts a consumer of any supertype, including CrmProduct, which
     * SubscribedCrmProduct can be assigned to.
     */
    private Consumer<? super SubscribedCrmProduct> openDetailsFunction;
    private Consumer<SubscribedCrmProduct> endSubscriptionFunction;

    public SubscriptionCard(@NonNull View itemView, Consumer<AccountStatus> activateFunction,
                            Consumer<? super SubscribedCrmProduct> openDetailsFunction, Consumer<SubscribedCrmProduct> endSubscriptionFunction) {
        super(itemView);

        title = itemView.findViewById(R.id.title);
        validityLabel = itemView.findViewById(R.id.validity_label);
        priceLabel = itemView.findViewById(R.id.price_label);
        priceDescription = itemView.findViewById(R.id.price_description);
        subscribedToText = itemView.findViewById(R.id.subscribed_to_text);
        activateButton = itemView.findViewById(R.id.activate_button);
        showContractButton = itemView.findViewById(R.id.show_contract_button);
        endSubscriptionButton = itemView.findViewById(R.id.end_subscription_button);
        logo = itemView.findViewById(R.id.logo);
        deviceOnline = itemView.findViewById(R.id.device_online);
        deviceMobile = itemView.findViewById(R.id.device_mobile);
        deviceBox = itemView.findViewById(R.id.device_box);
        deviceSmarttv = itemView.findViewById(R.id.device_smarttv);

        deviceOnline.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceMobile.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceBox.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceSmarttv.setOnClickListener(SubscriptionsUtil::onPlatformClicked);

        this.activateFunction = activateFunction;
        this.openDetailsFunction = openDetailsFunction;
        this.endSubscriptionFunction = endSubscriptionFunction;
    }

    /**
     * accountStatus may be null; each check on it below tests for null first.
     */
    public void bind(SubscribedCrmProduct crmProduct, AccountStatus accountStatus) {
        Context context = itemView.getContext();

        title.setText(crmProduct.getName());

        if (!Utility.isEmpty(crmProduct.getIconUrl())) {
            Picasso.get().load(crmProduct.getIconUrl()).into(logo);
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.INVISIBLE);
        }

        // Validity and price label use INVISIBLE and keep their space, while the price description
        // and device text below use GONE and collapse.
        if (crmProduct.getValidityPeriod() != null) {
            validityLabel.setText(crmProduct.getValidityPeriod());
            validityLabel.setVisibility(View.VISIBLE);
        } else {
            validityLabel.setVisibility(View.INVISIBLE);
        }

        // A null result from a helper means the field has nothing to show. For example, a null
        // price description collapses that row.
        String priceLabelText = SubscriptionsUtil.getPriceString(context, crmProduct);
        if (priceLabelText != null) {
            priceLabel.setText(priceLabelText);
            priceLabel.setVisibility(View.VISIBLE);
        } else {
            priceLabel.setVisibility(View.INVISIBLE);
        }

        String priceDescriptionText = SubscriptionsUtil.getPriceDescriptionString(context, crmProduct);
        if (priceDescriptionText != null) {
            priceDescription.setText(priceDescriptionText);
            priceDescription.setVisibility(View.VISIBLE);
        } else {
            priceDescription.setVisibility(View.GONE);
        }

        String subscribedToTextText = SubscriptionsUtil.getSubscribedToDevicesString(context, crmProduct);
        if (subscribedToTextText != null) {
            subscribedToText.setText(subscribedToTextText);
            subscribedToText.setVisibility(View.VISIBLE);
        } else {
            subscribedToText.setVisibility(View.GONE);
        }

        PlatformAvailabilityUtil.Availability availability = PlatformAvailabilityUtil.getAvailabilityForProductId(crmProduct.getCrmProductId());
        SubscriptionsUtil.setPlatformTint(context, deviceOnline, availability.isOnline());
        SubscriptionsUtil.setPlatformTint(context, deviceMobile, availability.isMobile());
        SubscriptionsUtil.setPlatformTint(context, deviceBox, availability.isStb());
        SubscriptionsUtil.setPlatformTint(context, deviceSmarttv, availability.isSmarttv());

        // Both provider branches need a non-null status that is not active and has a non-empty
        // sign-up URL; they differ only in the button label. For example, an inactive status with
        // a sign-up URL shows the button, while the same status marked active hides it.
        if(crmProduct.isViaplay() && accountStatus != null && !accountStatus.isActive() && !Utility.isEmpty(accountStatus.getSignUpUrl())) {
            activateButton.setOnClickListener((v) -> activateFunction.accept(accountStatus));
            activateButton.setText(R.string.activation_link_viaplay);
            activateButton.setVisibility(View.VISIBLE);
        } else if(crmProduct.isHbo() && accountStatus != null && !accountStatus.isActive() && !Utility.isEmpty(accountStatus.getSignUpUrl())) {
            activateButton.setOnClickListener((v) -> activateFunction.accept(accountStatus));
            activateButton.setText(R.string.create_max_account);
            activateButton.setVisibility(View.VISIBLE);
        } else {
            activateButton.setVisibility(View.GONE);
        }

        // Set on every bind so the lambdas capture this row's subscription and not one from an
        // earlier use of the holder.
        showContractButton.setOnClickListener((v) -> openDetailsFunction.accept(crmProduct));

        endSubscriptionButton.setOnClickListener((v) -> endSubscriptionFunction.accept(crmProduct));

        // The item view's background must be a CardBackground, or this cast throws
        // ClassCastException.
        CardBackground background = (CardBackground)itemView.getBackground();

        // A non-null closed time selects the red ending ribbon and hides the end-subscription
        // button, whatever the account status is.
        if(crmProduct.getContractClosedTime() != null) {
            background.setText(itemView.getResources().getString(R.string.ribbon_text_ending));
            background.setRibbonColor(itemView.getResources().getColor(R.color.subscription_ribbon_red));
            endSubscriptionButton.setVisibility(View.GONE);
        } else {
            // An open contract whose status has a sign-up URL gets the green new ribbon even when
            // the account is already active; otherwise, including a null status, it gets the blue
            // subscribed ribbon. For example, an active status with a sign-up URL shows the new
            // ribbon but no activation button.
            if(accountStatus != null && !Utility.isEmpty(accountStatus.getSignUpUrl())) {
                background.setText(itemView.getResources().getString(R.string.ribbon_text_new));
                background.setRibbonColor(itemView.getResources().getColor(R.color.subscription_ribbon_green));
            } else {
                background.setText(itemView.getResources().getString(R.string.ribbon_text_subscribed));
                background.setRibbonColor(itemView.getResources().getColor(R.color.subscription_ribbon_blue));
            }
            endSubscriptionButton.setVisibility(View.VISIBLE);
        }

        // Tagged on each bind so the shared icon handler registered in the constructor can read
        // this row's subscription.
        deviceOnline.setTag(crmProduct);
        deviceMobile.setTag(crmProduct);
        deviceBox.setTag(crmProduct);
        deviceSmarttv.setTag(crmProduct);

        // Runs after the tint and tag for this subscription are set.
        SubscriptionsUtil.setPlatformContentDescription(deviceOnline);
        SubscriptionsUtil.setPlatformContentDescription(deviceMobile);
        SubscriptionsUtil.setPlatformContentDescription(deviceBox);
        SubscriptionsUtil.setPlatformContentDescription(deviceSmarttv);
    }
}
