/*
 * Builds the Play screen as a vertical list: one banner section followed by one pager section per
 * PlayPager, all held in a SectionAdapter. onCreate sets up the list and its spacing and asks the
 * shared PlayManager to refresh. onStart subscribes to the banner and pager streams combined, and
 * each emission rebuilds the adapter in update and swaps it into the list. onStop stops the
 * current adapter.
 */
package com.welvofen.privirel.ng.ui.play;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;

import java.util.Collection;

import privirel.ng.data.play.PlayBanner;

public class PlayActivity extends BaseActivity
{
	private RecyclerView list;
	private SectionAdapter adapter;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState, R.layout.activity_play );

		// searchView comes from BaseActivity; its search icon is replaced and tinted with the app
		// bar foreground color.
		ImageView searchButton = (ImageView)searchView.findViewById(R.id.search_button);
		searchButton.setImageResource(R.drawable.ic_search);
		ImageViewCompat.setImageTintList(searchButton, ColorStateList.valueOf( ContextCompat.getColor(searchButton.getContext(), R.color.appbar_foreground)));

		AppUtility.setActionBarTitle( this, "" );

		adapter = new SectionAdapter();
		list = ( RecyclerView ) findViewById( R.id.list );
		list.setLayoutManager( new LinearLayoutManager( this ) );
		list.setAdapter( adapter );
		int margin = getResources().getDimensionPixelSize( R.dimen.play_margin );
		list.addItemDecoration( new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
			{
				int position = parent.getChildAdapterPosition( view );
				// Every item after the first gets a top and left margin, except pager sections.
				// Position is -1 for a view already removed, which the > 0 test also excludes.
				if( position > 0 && ! (parent.getChildViewHolder( view ) instanceof PlayPagerSection.ViewHolder) )
				{
					outRect.top = outRect.left = margin;
				}

				// Reads the adapter field, so after update swaps in a new adapter, the bottom
				// margin goes to the last item of the current adapter.
				if( position == adapter.getItemCount() - 1 )
				{
					outRect.bottom = margin;
				}
			}
		} );

		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("menu_open", false))
			displayHomeAsUp(false);

		// Asks for fresh data; results reach the screen through the subscription made in onStart.
		PlayManager.getInstance().refresh();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PrivirelAnalytics.INSTANCE.logScreenView( "play-view" );
		PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Play);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		PlayManager manager = PlayManager.getInstance();
		// combineLatest emits only once both streams have emitted, and again on each later
		// emission with the latest value of each, so the list rebuilds whenever either the banner
		// or the pagers change.
		manageDisposables(
				Observable.combineLatest(manager.bannerObservable(), manager.pagerObservable(), Pair::create).subscribe( pair -> update( (Pair) pair ) )
		);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		adapter.stop();
	}

	/**
	 * The raw Pair must hold a PlayBanner first and a Collection of PlayPager second, or the casts
	 * throw ClassCastException. A fresh adapter is built on each emission, banner first, and
	 * swapAdapter with true removes and recycles the old views.
	 */
	private void update( Pair data )
	{
		adapter = new SectionAdapter();
		adapter.addSection( new PlayBannerSection( (PlayBanner) data.first ) );
		for( PlayPager pager : (Collection<PlayPager>) data.second )
		{
			adapter.addSection( new PlayPagerSection( pager ) );
		}

		list.swapAdapter( adapter, true );
	}
}
