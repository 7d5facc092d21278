/*
 * Binds a list of strings to rows that show the text and a radio indicator, marking the row whose
 * index equals the selected option given at construction. All rows share one click listener, which
 * reads the row's index from the view tag set during binding and passes it to the
 * SelectionListener. The indicator also gets a selected or not-selected content description for
 * accessibility. A null option list is shown as empty.
 */
package com.welvofen.privirel.ng.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

import java.util.List;

public class SelectionOptionAdapter extends RecyclerView.Adapter {
    public interface SelectionListener {
        void optionSelected(int position);
    }

    private List options;
    private int selectedOption;
    private SelectionListener listener;

    /**
     * Inner, not static, so it can attach the adapter's shared click listener when each row is
     * created.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private TextView optionText;
        private ImageView optionSelectedIndicator;

        public ViewHolder(View itemView) {
            super(itemView);

            this.view = itemView;
            this.optionText = (TextView) itemView.findViewById(R.id.option_text);
            this.optionSelectedIndicator = (ImageView) itemView.findViewById(R.id.option_selection_indicator);

            this.view.setOnClickListener(optionClickAction);
        }
    }

    /**
     * One listener serves every row; the index comes from the tag, so it follows whatever position
     * the row was last bound to.
     */
    private View.OnClickListener optionClickAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();

            // A row that has not been bound yet has no tag, so its clicks are ignored, as are
            // clicks when no listener was given.
            if (position != null && listener != null) {
                listener.optionSelected(position);
            }
        }
    };

    public SelectionOptionAdapter(List options, int selection, SelectionListener listener) {
        this.options = options;
        this.selectedOption = selection;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return options != null ? options.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        ViewHolder holder = (ViewHolder) genericHolder;
        String optionText = (String) options.get(position);

        // Stores the position for the click listener; it is rewritten on each bind because rows
        // are recycled.
        holder.view.setTag(position);
        holder.optionText.setText(optionText);

        int resource = R.drawable.radio_off;
        int resourceTextId = R.string.settings_description_not_selected;

        // Only the row whose position equals selectedOption gets the on state; a selection outside
        // the list range leaves every row off.
        if (position == selectedOption) {
            resource = R.drawable.radio_on;
            resourceTextId = R.string.settings_description_selected;
        }

        holder.optionSelectedIndicator.setImageResource(resource);
        holder.optionSelectedIndicator.setContentDescription(holder.view.getContext().getString(resourceTextId));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.selection_option_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
}
