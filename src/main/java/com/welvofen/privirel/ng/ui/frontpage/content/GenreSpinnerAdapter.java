/*
 * Spinner adapter that keeps its own copy of the genre list. setGenres replaces that copy and
 * tells the spinner to redraw. The closed spinner and its drop-down rows inflate different layouts
 * but fill the same text view with the genre name.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Genre;

/**
 * Genre choices for a spinner. The item id of each row is the genre id, so the spinner's selected
 * item id is the selected genre's id.
 */
public class GenreSpinnerAdapter extends BaseAdapter {
    private final List<Genre> genres = new ArrayList<>();

    /**
     * A null list leaves the adapter empty. The genres are copied, so later changes to the
     * caller's list have no effect until setGenres is called again.
     */
    public void setGenres(List<Genre> genres) {
        this.genres.clear();
        if (genres != null) {
            this.genres.addAll(genres);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public Genre getItem(int position) {
        return genres.get(position);
    }

    @Override
    public long getItemId(int position) {
        return genres.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.ng_vod_category_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.ng_vod_category_spinner_dropdown_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            // Recycled rows are reused as they are, so each of the two layouts must contain the
            // vod_category_spinner_item_text view.
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }
        TextView name = convertView.findViewById(R.id.vod_category_spinner_item_text);
        name.setText(genres.get(position).getName());
        return convertView;
    }
}
