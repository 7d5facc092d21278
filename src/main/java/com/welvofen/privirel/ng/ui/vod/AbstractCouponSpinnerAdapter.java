/*
 * A base spinner adapter over a private copy of a coupon list. The closed spinner inflates
 * coupon_item, and drop-down rows inflate the layout given to the constructor. Both paths recycle
 * convertView and leave all text filling to the subclass's setCouponText. Subclasses get a shared
 * date format, built once from the coupon_expiration pattern and the application locale, for
 * showing expiration dates.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Coupon;

public abstract class AbstractCouponSpinnerAdapter extends BaseAdapter {

    private Context context;
    private int layout;
    private final ArrayList<Coupon> coupons = new ArrayList<>();
    /**
     * Built once per adapter from a resource pattern. SimpleDateFormat is not thread-safe, so it
     * should only be used from the thread that binds views.
     */
    protected final SimpleDateFormat dateFormat;

    public AbstractCouponSpinnerAdapter(Context context, int layout) {
        this.context = context;
        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.coupon_expiration), PrivirelApplication.getLocale());
        this.layout = layout;
    }

    /**
     * Elements are copied into the adapter's own list, so later changes to the caller's list have
     * no effect. A null list makes addAll throw after the old coupons are already cleared.
     */
    public void setCoupons(List<Coupon> coupons) {
        this.coupons.clear();
        this.coupons.addAll(coupons);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are coupon ids, so the spinner's selected item id identifies the coupon
        // directly.
        return coupons.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view. A reused view keeps its
        // hierarchy and only its text is rebound.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.coupon_item, parent, false);
        }

        setCouponText(convertView, coupons.get(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Drop-down rows use the constructor's layout instead of coupon_item, so the two row
            // types can differ.
            convertView = inflater.inflate(layout, parent, false);
        }

        setCouponText(convertView, coupons.get(position));

        return convertView;
    }

    /**
     * Called for both the closed view and drop-down rows, so an implementation must work with both
     * coupon_item and the constructor's layout.
     */
    protected abstract void setCouponText(View convertView, Coupon coupon);
}
