/*
 * Fills the header of a product's detail page: the name, an optional description, an optional icon
 * and four platform indicator icons. Availability per platform is looked up by the product's CRM
 * id through PlatformAvailabilityUtil. SubscriptionsUtil then tints each indicator, handles its
 * clicks and sets its content description.
 */
package com.welvofen.privirel.ng.ui.subscriptions.details;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.subscriptions.PlatformAvailabilityUtil;
import com.welvofen.privirel.ng.ui.subscriptions.SubscriptionsUtil;
import com.squareup.picasso.Picasso;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.CrmProduct;

public class DetailsGeneral extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView description;
    private ImageView logo;
    private ImageView deviceOnline;
    private ImageView deviceMobile;
    private ImageView deviceBox;
    private ImageView deviceSmarttv;


    public DetailsGeneral(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.description);
        logo = itemView.findViewById(R.id.logo);
        deviceOnline = itemView.findViewById(R.id.device_online);
        deviceMobile = itemView.findViewById(R.id.device_mobile);
        deviceBox = itemView.findViewById(R.id.device_box);
        deviceSmarttv = itemView.findViewById(R.id.device_smarttv);
    }

    public void bind(CrmProduct product) {
        title.setText(product.getName());
        // A null description collapses the label with GONE, so its space is removed from the
        // layout.
        if (product.getDescription() != null) {
            description.setText(product.getDescription());
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // When the icon URL is empty, the previous image is cleared so a recycled holder does not
        // show another product's logo.
        if (!Utility.isEmpty(product.getIconUrl())) {
            Picasso.get().load(product.getIconUrl()).into(logo);
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the logo's space, so the layout does not shift
            // between products with and without icons.
            logo.setVisibility(View.INVISIBLE);

        }

        // Each of the four availability flags drives the tint of its matching icon: online,
        // mobile, box (stb) and smart TV.
        PlatformAvailabilityUtil.Availability availability = PlatformAvailabilityUtil.getAvailabilityForProductId(product.getCrmProductId());
        Context ctx = itemView.getContext();
        SubscriptionsUtil.setPlatformTint(ctx, deviceOnline, availability.isOnline());
        SubscriptionsUtil.setPlatformTint(ctx, deviceMobile, availability.isMobile());
        SubscriptionsUtil.setPlatformTint(ctx, deviceBox, availability.isStb());
        SubscriptionsUtil.setPlatformTint(ctx, deviceSmarttv, availability.isSmarttv());

        // The shared handler receives only the clicked View, so the product is stored below as
        // each icon's tag; that tag is the bound item reachable from the view.
        deviceOnline.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceMobile.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceBox.setOnClickListener(SubscriptionsUtil::onPlatformClicked);
        deviceSmarttv.setOnClickListener(SubscriptionsUtil::onPlatformClicked);

        // Tags are overwritten on every bind, so a recycled holder's icons carry the product now
        // shown.
        deviceOnline.setTag(product);
        deviceMobile.setTag(product);
        deviceBox.setTag(product);
        deviceSmarttv.setTag(product);

        // Content descriptions are set per icon, after that icon's tint and tag for this bind are
        // in place.
        SubscriptionsUtil.setPlatformContentDescription(deviceOnline);
        SubscriptionsUtil.setPlatformContentDescription(deviceMobile);
        SubscriptionsUtil.setPlatformContentDescription(deviceBox);
        SubscriptionsUtil.setPlatformContentDescription(deviceSmarttv);
    }
}
