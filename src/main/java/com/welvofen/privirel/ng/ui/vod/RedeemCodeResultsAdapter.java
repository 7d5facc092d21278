/*
 * A RecyclerView adapter that shows redeemed coupons between a header row and a footer row.
 * Position 0 is the header, positions 1 to n are coupons and position n+1 is the footer, so the
 * item count is n+2. A null list counts as empty and shows only the header and footer. The header
 * text depends on the coupon count, and coupon rows show the offer percent and an expiry date. The
 * date is formatted with a pattern from a string resource and the application locale. The footer's
 * continue button gets the click listener passed to the constructor.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import privirel.ng.data.Coupon;

public class RedeemCodeResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context context;
    private SimpleDateFormat dateFormat;
    private ArrayList<Coupon> coupons;
    private View.OnClickListener buttonListener;

    /**
     * Layout inflated for coupon rows, chosen by the caller.
     */
    private final int couponItemResource;

    public RedeemCodeResultsAdapter(Context context, ArrayList<Coupon> coupons, View.OnClickListener buttonListener, int couponItemResource)
    {
        this.context = context;
        this.coupons = coupons;
        this.buttonListener = buttonListener;
        // Built once with the pattern from the coupon_expiration string and reused for every
        // coupon row.
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.coupon_expiration), PrivirelApplication.getLocale());
        this.couponItemResource = couponItemResource;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case COUPON_HEADER_VIEW_ID:
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.ng_fragment_redeem_code_results_dialog_header, parent, false);
                return new RedeemCodeResultsHeaderHolder(itemView);
            }
            case COUPON_DISCOUNT_VIEW_ID:
            {
                View itemView = LayoutInflater.from(context).inflate(couponItemResource, parent, false);
                return new RedeemCodeResultsDiscountHolder(itemView);
            }
            // Any view type other than header or discount also gets a footer holder.
            case COUPON_FOOTER_VIEW_ID:
            default:
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.ng_fragment_redeem_code_results_dialog_footer, parent, false);
                return new RedeemCodeResultsFooterHolder(itemView);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int viewType = getItemViewType(position);
        // Footers need no binding, because their button listener is attached when the holder is
        // created.
        switch (viewType)
        {
            case COUPON_HEADER_VIEW_ID:
            {
                RedeemCodeResultsHeaderHolder headerHolder = (RedeemCodeResultsHeaderHolder) holder;

                // Example: zero coupons gives the no-new-discounts text, one gives the singular
                // text, and three formats the plural text with 3.
                final int couponCount = coupons != null ? coupons.size() : 0;
                if (couponCount != 0)
                {
                    if (couponCount == 1)
                        headerHolder.titleTextView.setText(context.getString(R.string.redeem_code_new_discount));
                    else
                        headerHolder.titleTextView.setText(context.getString(R.string.redeem_code_new_discounts, couponCount));
                }
                else
                    headerHolder.titleTextView.setText(context.getString(R.string.redeem_code_no_new_discounts));

            }
            break;
            case COUPON_DISCOUNT_VIEW_ID:
            {
                RedeemCodeResultsDiscountHolder discountHolder = (RedeemCodeResultsDiscountHolder) holder;
                // Discount rows start at position 1, behind the header.
                final Coupon coupon = positionToDiscount(position);

                String expiration = dateFormat.format(coupon.getValidTo());
                String offerPercent = context.getString(R.string.coupon_offer_percent, coupon.getOfferPercent());

                discountHolder.offerPercentTextView.setText(offerPercent);
                discountHolder.expirationTextView.setText(expiration);
            }
            break;
        }
    }

    @Override
    public int getItemCount()
    {
        final int couponCount = coupons != null ? coupons.size() : 0;
        // Always at least 2, so the header and footer show even without coupons.
        return couponCount + 2; // + Header and footer
    }

    @Override
    public int getItemViewType(int position)
    {
        final int couponCount = coupons != null ? coupons.size() : 0;
        // Example with two coupons: position 0 is the header, positions 1 and 2 are discounts, and
        // position 3 is the footer. The footer test runs first, but it cannot match position 0.
        if (position > couponCount)
            return COUPON_FOOTER_VIEW_ID;

        if (position == 0)
            return COUPON_HEADER_VIEW_ID;

        return COUPON_DISCOUNT_VIEW_ID;
    }

    private Coupon positionToDiscount(int position)
    {
        // Shifts by one for the header; valid only for positions 1 to n.
        return coupons.get(position - 1);
    }

    private class RedeemCodeResultsHeaderHolder extends RecyclerView.ViewHolder
    {
        private TextView titleTextView;

        public RedeemCodeResultsHeaderHolder(View itemView)
        {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.new_discounts_title);
        }
    }

    /**
     * An inner, non-static class, so its constructor can read the adapter's buttonListener.
     */
    private class RedeemCodeResultsFooterHolder extends RecyclerView.ViewHolder
    {
        private Button continueButton;

        public RedeemCodeResultsFooterHolder(View itemView)
        {
            super(itemView);
            continueButton = (Button) itemView.findViewById(R.id.continue_button);
            // The listener is attached only if the layout contains a continue button.
            if (continueButton != null)
            {
                continueButton.setOnClickListener(buttonListener);
            }
        }
    }

    private class RedeemCodeResultsDiscountHolder extends RecyclerView.ViewHolder
    {
        private TextView offerPercentTextView;
        private TextView expirationTextView;

        public RedeemCodeResultsDiscountHolder(View itemView)
        {
            super(itemView);
            offerPercentTextView = (TextView) itemView.findViewById(R.id.offer_percent);
            expirationTextView = (TextView) itemView.findViewById(R.id.expiration);
        }
    }

    /**
     * View-type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    private static final int COUPON_HEADER_VIEW_ID = 0;
    private static final int COUPON_DISCOUNT_VIEW_ID = 1;
    private static final int COUPON_FOOTER_VIEW_ID = 2;
}
