/*
 * Renders a fixed list of texts for a spinner. getView and getDropDownView both hand off to one
 * binding method and differ only in the framework layout they inflate.
 */
package com.welvofen.privirel.ng.ui.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter showing each text as a plain TextView row, both in the spinner and in its
 * drop-down list.
 */
public class OfflineDialogSpinnerAdapter<T extends CharSequence> extends BaseAdapter {
    /**
     * Held as given, not copied, so changes to the caller's list show up after
     * notifyDataSetChanged.
     */
    private final List<T> items;

    public OfflineDialogSpinnerAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layoutId) {
        // A recycled view is cast straight to TextView; this works because both framework layouts
        // used here have a TextView as their root.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }
        view.setText(items.get(position));
        return view;
    }
}
