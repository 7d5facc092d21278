/*
 * Binds Person records into cast rows, each with a photo, a name and a role, and turns a tap on a
 * row into a search for that person. Image sizes come from dimension resources read once at
 * construction. The theme colours the text views once per created holder, so binding only sets
 * content.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.search.SearchActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Person;
import privirel.ng.mediamorph.data.ThemeDefinition;

public class MetadataActorAdapter extends RecyclerView.Adapter<MetadataActorAdapter.ViewHolder> {
    /**
     * Backing list of Person items, which item count and binding both read by position.
     */
    private final List actors = new ArrayList();
    private int imageW;
    private int imageH;
    private final ThemeEvaluator theme;

    public MetadataActorAdapter(Context context, ThemeEvaluator theme) {
        // Pixel sizes are read once so each bound row requests an image scaled to the row's image
        // slot.
        this.imageW = context.getResources().getDimensionPixelSize(R.dimen.film_details_actor_image_width);
        this.imageH = context.getResources().getDimensionPixelSize(R.dimen.film_details_actor_image_height);
        this.theme = theme;
    }

    @Override
    public MetadataActorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.watchable_details_actor, parent, false);

        return new MetadataActorAdapter.ViewHolder(view, theme);
    }

    @Override
    public void onBindViewHolder(MetadataActorAdapter.ViewHolder holder, int position) {
        holder.update((Person) actors.get(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name;
        private TextView role;

        ViewHolder(View itemView, ThemeEvaluator theme) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            role = itemView.findViewById(R.id.role);
            // Theming happens at creation rather than in update because the colour does not depend
            // on the bound person.
            theme.apply(ThemeDefinition.Color.NEUTRAL_700, name, role);
        }

        void update(Person person) {
            // With no images the placeholder is set directly. Otherwise only the first image is
            // loaded, and the same placeholder shows while it loads and on error.
            if (Utility.isEmpty(person.getPersonImages())) {
                image.setImageResource(R.drawable.cast_placeholder);
            } else {
                Image img = ((Image) person.getPersonImages().get(0));
                Picasso.get()
                    .load(img.getScalerImage(imageW,imageH))
                    .placeholder(R.drawable.cast_placeholder)
                    .error(R.drawable.cast_placeholder)
                    .into(image);
            }
            name.setText(person.getName());
            // Directors get a fixed localized label instead of their role text.
            if (person.isDirector()) {
                role.setText(R.string.person_role_director);
            } else {
                role.setText(person.getRole());
            }
            // The listener is replaced on each bind, so a recycled row searches for the person it
            // now shows. Entries without a name do nothing on tap.
            itemView.setOnClickListener(view -> {
                if (Utility.isEmpty(person.getName())) {return;}

                searchActor(itemView.getContext(), person.getName());
            });
        }

        private void searchActor(Context context, String actor) {
            // Opens the search screen with a standard ACTION_SEARCH intent, carrying the name as
            // the query extra.
            Intent searchIntent = new Intent(context, SearchActivity.class);
            searchIntent.setAction(Intent.ACTION_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, actor);
            context.startActivity(searchIntent);
        }
    }

    @Override
    public int getItemCount() {
        return this.actors.size();
    }
}
