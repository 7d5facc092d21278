/*
 * Section of a SectionAdapter showing the Play banner as a single row: its description text, and
 * an image chosen by PlayUtils.chooseBannerImage for the row's width and loaded with Picasso.
 */
package com.welvofen.privirel.ng.ui.play;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.squareup.picasso.Picasso;

import privirel.ng.data.Thumbnail;
import privirel.ng.data.play.PlayBanner;

public class PlayBannerSection extends SectionAdapter.Section
{
	private final PlayBanner banner;

	public PlayBannerSection( PlayBanner banner )
	{
		this.banner = banner;
	}

	@Override
	public int getItemCount()
	{
		// The section has one row when the banner has images and none otherwise, so a banner
		// without images takes no space.
		return ! banner.getImages().isEmpty() ? 1 : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		return new ViewHolder( LayoutInflater.from( parent.getContext() ).inflate( R.layout.play_banner, parent, false ) );
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		ViewHolder banner = (ViewHolder)holder;
		// The width is the item view's last measured width, which is 0 before the view has been
		// measured. The local holder named banner shadows the field, hence this.banner.
		Thumbnail image = PlayUtils.chooseBannerImage( this.banner.getImages(), banner.itemView.getMeasuredWidth() );
		if( image != null )
		{
			Picasso.get().load( image.getUrl() ).into( banner.image );
		}
		else
		{
			// Clears any image left from an earlier bind of this recycled holder.
			banner.image.setImageDrawable( null );
		}

		banner.description.setText( this.banner.getDescription() );
	}

	private static class ViewHolder extends RecyclerView.ViewHolder
	{
		private final ImageView image;
		private final TextView description;

		public ViewHolder( View itemView )
		{
			super( itemView );
			image = ( ImageView ) itemView.findViewById( R.id.banner_image );
			// Clips the image to the view's outline; the elevation comes from the play_elevation
			// dimension.
			image.setClipToOutline( true );
			description = ( TextView ) itemView.findViewById( R.id.description );
			itemView.setElevation( itemView.getResources().getDimensionPixelSize( R.dimen.play_elevation ) );
		}
	}
}
