/*
 * A list adapter that shows each NamedItem's name in a single text row, for use either as a plain
 * list or as a spinner. The AdapterType chosen at construction picks the row layout for getView.
 * getDropDownView always uses the spinner dropdown layout and sets the primary text color. Rows
 * are reused through a ViewHolder stored in the view's tag, and setItems replaces the whole item
 * list at once.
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

import privirel.ng.data.NamedItem;

public class NamedItemSelectionAdapter extends BaseAdapter {
    private List<? extends NamedItem> items;
    private LayoutInflater inflater;
    private Context context;
    private AdapterType adapterType;

    public enum AdapterType {
        LIST, SPINNER
    }

    public NamedItemSelectionAdapter(Context context , AdapterType adapterType) {
        // When no inflater is given, the other constructor gets one from the context's system
        // service.
        this(context,null,adapterType);
    }

    public NamedItemSelectionAdapter(Context context, LayoutInflater inflater, AdapterType adapterType) {
        this.context = context;
        this.adapterType = adapterType;
        if(inflater != null) {
            this.inflater = inflater;
        } else {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public void setItems(List<? extends NamedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position, or no list at all, returns null instead of throwing.
        return items!=null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            int layoutId;
            int textViewId;
            if(adapterType == AdapterType.LIST) {
                layoutId = R.layout.ng_vod_category_list_item;
                textViewId = R.id.vod_category_list_item_text;
            } else {
                layoutId = R.layout.ng_vod_category_spinner_item;
                textViewId = R.id.vod_category_spinner_item_text;
            }
            convertView = inflater.inflate(layoutId, parent, false);
            TextView name = (TextView) convertView.findViewById(textViewId);
            holder = new ViewHolder(name);
            convertView.setTag(holder);
        } else {
            // A reused view carries in its tag the holder made when it was first inflated, so the
            // text view is not looked up again.
            holder = (ViewHolder) convertView.getTag();
        }

        // Unlike getItem, this reads the list directly; it relies on getCount returning 0 when
        // there is no list, so no view is requested then.
        NamedItem item = items.get(position);
        holder.name.setText(item.getName());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.ng_vod_category_spinner_dropdown_item, parent, false);
            TextView name = (TextView) convertView.findViewById(R.id.vod_category_spinner_item_text);
            // Dropdown rows get primary_text as their text color, which can differ from the color
            // of the closed spinner's text.
            name.setTextColor(context.getResources().getColor(R.color.primary_text));
            holder = new ViewHolder(name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NamedItem item = items.get(position);
        holder.name.setText(item.getName());
        return convertView;
    }

    public static class ViewHolder {
        final TextView name;

        public ViewHolder(final TextView name) {
            this.name = name;
        }
    }

}
