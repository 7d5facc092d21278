/*
 * Shows payment method names in a spinner, with one layout for the closed view and another for the
 * drop-down. When the list is null or empty it still reports a single row carrying a
 * no-payment-methods text, so the spinner never shows nothing.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvofen.privirel.R;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.PaymentMethod;

public class PaymentMethodSpinnerAdapter extends BaseAdapter {

    /**
     * The root of this layout must be a TextView, because getView casts the inflated view to one.
     */
    private int spinnerLayourResource = R.layout.payment_method_item;
    private Context context;
    private List<PaymentMethod> paymentMethods;

    PaymentMethodSpinnerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Set alternative layout for item in the spinner.
     *
     * @param spinnerLayourResource TextView layout.
     */
    public void setSpinnerLayourResource(int spinnerLayourResource) {
        this.spinnerLayourResource = spinnerLayourResource;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
        // Notifying makes the spinner redraw with the new list; the list is stored as given, not
        // copied.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, an empty list gives one placeholder row, and three methods give three rows.
        return !Utility.isEmpty(paymentMethods) ? paymentMethods.size() : 1;
    }

    @Override
    public Object getItem(int i) {
        // The placeholder row returns null, so callers must handle a null item.
        return (paymentMethods != null && i < paymentMethods.size()) ? paymentMethods.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Ids are not used, and every row reports -1.
        return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled view is reused, and a new one is inflated only when none is passed in.
            view = LayoutInflater.from(context).inflate(spinnerLayourResource, viewGroup, false);
        }

        TextView rowView = (TextView) view;
        rowView.setText(getPaymentMethodString(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.payment_method_dropdown_item, viewGroup, false);
        }

        TextView rowView = (TextView) view;
        rowView.setText(getPaymentMethodString(position));
        return view;
    }

    private String getPaymentMethodString(int position) {
        // Positions past the end of the list, including the placeholder row, fall back to the
        // no-payment-methods text.
        return paymentMethods != null && position < paymentMethods.size() ?
                PaymentMethod.getPaymentMethodName(paymentMethods.get(position), context) :
                context.getString(R.string.vod_no_payment_methods);
    }
}
