/*
 * Renders one row of the coupon spinner on the coupon_item layout: a real coupon shows its expiry
 * date, offer percent and icon, while the sentinel row with id -1 shows a text instead.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvofen.privirel.R;

import privirel.ng.data.Coupon;

public class CouponSpinnerAdapter extends AbstractCouponSpinnerAdapter {

    public CouponSpinnerAdapter(Context context) {
        super(context, R.layout.coupon_item);
    }

    @Override
    protected void setCouponText(View rowView, Coupon coupon) {
        String expirationDate;

        Resources resources = rowView.getResources();
        TextView offerPercentView = rowView.findViewById(R.id.offer_percent);
        ImageView iconView = rowView.findViewById(R.id.icon);

        if (coupon.getId() == -1) {
            // getCount includes the sentinel, so a count above 1 means real coupons exist and this
            // row reads as the opt-out choice; when it is alone, it says no coupons are available.
            // The icon is made invisible rather than gone, so the row keeps its layout.
            expirationDate = getCount() > 1 ? resources.getString(R.string.do_not_use_coupon) : resources.getString(R.string.no_coupons_available);
            offerPercentView.setVisibility(View.GONE);
            iconView.setVisibility(View.INVISIBLE);
        } else {
            expirationDate = dateFormat.format(coupon.getValidTo());
            offerPercentView.setText(resources.getString(R.string.coupon_offer_percent, coupon.getOfferPercent()));
            offerPercentView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
        }

        ((TextView) rowView.findViewById(R.id.expiration)).setText(expirationDate);
    }
}
