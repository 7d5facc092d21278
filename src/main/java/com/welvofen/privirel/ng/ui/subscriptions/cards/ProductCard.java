/*
 * Binds one product that can be bought into a reused list row. The constructor looks up the child
 * views once, wires the platform icons to a shared click handler and keeps the details callback.
 * bind then fills the row: the cheapest payment option drives the price block, and the user's
 * subscriptions, credentials and platform list decide what the action button says and does. The
 * platform icons are tinted and tagged last. Each view bind touches gets its text and visibility
 * on every call, because a reused holder would otherwise keep the previous product's state.
 */
package com.welvofen.privirel.ng.ui.subscriptions.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.subscriptions.PlatformAvailabilityUtil;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionsUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

public class ProductCard extends RecyclerView.ViewHolder {

    private TextView title;
    private ImageView logo;
    private TextView description;
    private TextView discountedPeriod;
    private TextView price;
    private TextView priceUnit;
    private TextView regularPrice;
    private TextView fixedTerm;
    private IconButton actionButton;
    private ImageView deviceOnline, deviceMobile, deviceBox, deviceSmarttv;
    private TextView requiresService;

    /**
     * Called with the bound product to show its detail screen; the action button uses it in the
     * conflicting case and in the case where the product can be subscribed.
     */
    private Consumer<CrmProduct> openDetailsFunction;

    public ProductCard(@NonNull View itemView, Consumer<CrmProduct> openDetailsFunction) {
        super(itemView);

        title = itemView.findViewById(R.id.title);
        logo = itemView.findViewById(R.id.logo);
        description = itemView.findViewById(R.id.description);
        discountedPeriod = itemView.findViewById(R.id.discounted_period);
        price = itemView.findViewById(R.id.price);
        priceUnit = itemView.findViewById(R.id.price_unit);
        regularPrice = itemView.findViewById(R.id.regular_price);
        fixedTerm = itemView.findViewById(R.id.fixed_term);
        actionButton = itemView.findViewById(R.id.action_button);
        deviceOnline = itemView.findViewById(R.id.device_online);
        deviceMobile = itemView.findViewById(R.id.device_mobile);
        deviceBox = itemView.findViewById(R.id.device_box);
        deviceSmarttv = itemView.findViewById(R.id.device_smarttv);
        requiresService = itemView.findViewById(R.id.requires_service);

        // These listeners need no product, so they are set once here; bind passes the current
        // product through each icon's tag.
        deviceOnline.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceMobile.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceBox.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceSmarttv.setOnClickListener(SubscriptionsUtil::onPlatformClicked);

        this.openDetailsFunction = openDetailsFunction;
    }

    /**
     * Returns the option with the smallest price, or null for an empty list. For example, prices
     * 1990, 995 and 1490 give the 995 option.
     */
    private CrmProduct.PaymentOption getOptimalPaymentOption(List<CrmProduct.PaymentOption> paymentOptions) {
        return paymentOptions.stream().min((p1, p2) -> p1.getPrice().compareTo(p2.getPrice())).orElse(null);
    }

    @SuppressLint("SetTextI18n")
    public void bind(CrmProduct crmProduct, List<?> platformProducts, List<SubscribedCrmProduct> subscribedProducts) {
        Context context = itemView.getContext();
        Resources resources = itemView.getResources();

        title.setText(crmProduct.getName());

        // INVISIBLE keeps the logo's space in the layout instead of collapsing it as GONE would.
        if (!Utility.isEmpty(crmProduct.getIconUrl())) {
            Picasso.get().load(crmProduct.getIconUrl()).into(logo);
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.INVISIBLE);
        }

        description.setText(crmProduct.getDescription());

        CrmProduct.PaymentOption optimalPaymentOption = getOptimalPaymentOption(crmProduct.getPaymentOptions());

        // With no option at all, the else branch hides the whole price block.
        if (optimalPaymentOption != null) {
            // Prices are held in cents, so 995 is passed to the template as 9.95f.
            price.setText(resources.getString(R.string.euro_cent_template, optimalPaymentOption.getPrice() / 100f));
            // Monthly options show the price_unit string; any other option shows only the euro
            // sign.
            if (optimalPaymentOption.isMonthlyPayment()) {
                priceUnit.setText(R.string.price_unit);
            } else {
                priceUnit.setText("\u20ac");
            }

            price.setVisibility(View.VISIBLE);
            priceUnit.setVisibility(View.VISIBLE);

            int color;

            // A discount shows its description and the normal price, for example 1490 passed as
            // 14.90, and colours the price with the highlight colour. Otherwise both discount
            // views collapse and the price uses the primary text colour.
            if (optimalPaymentOption.getHasDiscount()) {
                discountedPeriod.setText(optimalPaymentOption.getDiscountDescription());
                regularPrice.setText(resources.getString(R.string.regular_price_template, optimalPaymentOption.getNormalPrice() / 100f));

                discountedPeriod.setVisibility(View.VISIBLE);
                regularPrice.setVisibility(View.VISIBLE);
                color = ContextCompat.getColor(context, R.color.elisa_orange);
            } else {
                discountedPeriod.setVisibility(View.GONE);
                regularPrice.setVisibility(View.GONE);
                color = ContextCompat.getColor(context, R.color.primary_text);
            }

            price.setTextColor(color);
            priceUnit.setTextColor(color);

            // A null duration counts as 0, and 0 or less shows the not-fixed-term text. A value of
            // 12 is passed to the fixed-term template as 12.
            int fixedTermDuration = 0;

            if (optimalPaymentOption.getFixedTermDurationMonths() != null) {
                fixedTermDuration = optimalPaymentOption.getFixedTermDurationMonths();
            }

            if (fixedTermDuration > 0) {
                fixedTerm.setText(resources.getString(R.string.fixed_term_template, fixedTermDuration));
            } else {
                fixedTerm.setText(R.string.not_fixed_term);
            }
            fixedTerm.setVisibility(View.VISIBLE);
        } else {
            discountedPeriod.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
            priceUnit.setVisibility(View.GONE);
            regularPrice.setVisibility(View.GONE);
            fixedTerm.setVisibility(View.GONE);
        }

        // A subscribed product sharing a mutually exclusive product with this one blocks subscribing
        CrmProduct intersectingProduct = subscribedProducts.stream()
                .filter((p) -> CollectionUtils.intersection(crmProduct.getMutuallyExclusiveProducts(), p.getMutuallyExclusiveProducts()).size() > 0)
                .findFirst().orElse(null);

        // For example, if this product lists exclusive entries {A, B} and a subscribed product
        // lists {B}, the intersection {B} is non-empty, so that subscribed product's name is shown
        // and subscribing is blocked. The branches are tested in order, so this conflict wins over
        // both requirement checks below.
        if (intersectingProduct != null) {
            requiresService.setVisibility(View.VISIBLE);
            requiresService.setText(resources.getString(R.string.intersecting_product_template, intersectingProduct.getName()));
            actionButton.setText(R.string.read_more);
            // The button text says read more, but in this case it opens this product's details
            // rather than the web page.
            actionButton.setOnClickListener(v -> this.openDetailsFunction.accept(crmProduct));
        } else if (crmProduct.getRequiresNetpvrService() && !CredentialManager.getInstance(context).useNetPvr()) {
            requiresService.setVisibility(View.VISIBLE);
            requiresService.setText(R.string.requires_npvr);
            actionButton.setText(R.string.read_more);
            actionButton.setOnClickListener(v -> readMoreAction());
        } else if (crmProduct.getRequiresPlatformSelection() && Utility.isEmpty(platformProducts)) {
            requiresService.setVisibility(View.VISIBLE);
            requiresService.setText(R.string.requires_device);
            actionButton.setText(R.string.read_more);
            actionButton.setOnClickListener(v -> readMoreAction());
        } else {
            // This is the only branch that offers subscribing: the requirement text is hidden and
            // the button leads to details.
            requiresService.setVisibility(View.GONE);
            actionButton.setText(R.string.read_more_and_subscribe);
            actionButton.setOnClickListener(v -> this.openDetailsFunction.accept(crmProduct));
        }

        PlatformAvailabilityUtil.Availability availability = PlatformAvailabilityUtil.getAvailabilityForProductId(crmProduct.getCrmProductId());
        SubscriptionsUtil.setPlatformTint(context, deviceOnline, availability.isOnline());
        SubscriptionsUtil.setPlatformTint(context, deviceMobile, availability.isMobile());
        SubscriptionsUtil.setPlatformTint(context, deviceBox, availability.isStb());
        SubscriptionsUtil.setPlatformTint(context, deviceSmarttv, availability.isSmarttv());

        // The current product is set as the tag on each bind, so the shared click handler sees
        // this row's product even after the holder is reused.
        deviceOnline.setTag(crmProduct);
        deviceMobile.setTag(crmProduct);
        deviceBox.setTag(crmProduct);
        deviceSmarttv.setTag(crmProduct);

        // Runs after this bind has updated each icon's tint and tag.
        SubscriptionsUtil.setPlatformContentDescription(deviceOnline);
        SubscriptionsUtil.setPlatformContentDescription(deviceMobile);
        SubscriptionsUtil.setPlatformContentDescription(deviceBox);
        SubscriptionsUtil.setPlatformContentDescription(deviceSmarttv);
    }

    /**
     * Opens a fixed web page with ACTION_VIEW from the item view's context; the two requirement
     * branches use it.
     */
    private void readMoreAction() {
        Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/tv/intro/"));
        itemView.getContext().startActivity(webBrowserIntent);
    }
}
