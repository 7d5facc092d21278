/*
 * Shows Play items in a grid, either for a category or as content related to an item, both taken
 * from intent extras. onCreate chooses 1 to 3 columns from the screen width and adds spacing that
 * gives full margins at the edges and even gaps between items. Once the grid is laid out, it tells
 * the adapter a 16:9 item height. onStart subscribes to the matching PlayManager stream and hands
 * each result to adapter.setPager; onStop stops the adapter.
 */
package com.welvofen.privirel.ng.ui.play;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.BaseActivity;

import privirel.ng.data.play.PlayItem;

public class PlayGridActivity extends BaseActivity
{
	private RecyclerView grid;
	private PlayItemAdapter adapter;
	private String category;
	private PlayItem relatedItem;
	private int margin;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState, R.layout.activity_play );

		relatedItem = getIntent().getParcelableExtra("related_item");

		category = getIntent().getStringExtra( "category" );
		// Needs either a category or a related item. With neither, the activity finishes and
		// returns before any view setup.
		if( TextUtils.isEmpty(category) && relatedItem == null )
		{
			finish();
			return;
		}

		String title = getIntent().getStringExtra( "title" );
		AppUtility.setActionBarTitle( this, TextUtils.isEmpty( title ) ? "" : title );
		// toolbar_title is shown only when no title extra was given, and hidden otherwise.
		findViewById(R.id.toolbar_title).setVisibility(TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
		((ImageView)searchView.findViewById( R.id.search_button )).getDrawable().mutate().setColorFilter( Color.WHITE, PorterDuff.Mode.SRC_IN );

		grid = ( RecyclerView ) findViewById( R.id.list );
		// Columns are the screen width over the minimum item width, clamped to 1..3. For example,
		// 1080 px over 400 px is 2.7, truncated to 2; 300 px gives 0, raised to 1.
		int spans = Math.min( Math.max( 1, (int)(getResources().getDisplayMetrics().widthPixels / getResources().getDimension( R.dimen.play_grid_item_min_width ))), 3 );
		grid.setLayoutManager( new GridLayoutManager( this, spans ) );
		adapter = new PlayItemAdapter();
		grid.setAdapter( adapter );
		margin = getResources().getDimensionPixelSize( R.dimen.play_margin );
		final int spans2 = spans;
		grid.addItemDecoration( new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
			{
				// Each item gets half a margin per side, so neighbours add up to a full gap; outer
				// edges, every bottom and the first row's top get a full margin. With 3 columns
				// and margin 16: position 3 gets left 16 and right 8, position 4 gets 8 and 8,
				// position 5 gets 8 and 16. The modulo relies on each item taking one column,
				// which holds with the default span lookup used here.
				int position = parent.getChildAdapterPosition( view );
				outRect.left = margin / 2;
				outRect.right = margin / 2;
				outRect.bottom = margin;
				if( spans2 == 1 )
				{
					outRect.left = margin;
					outRect.right = margin;
				}
				else if( position % spans2 == spans2 - 1 )
				{
					outRect.right = margin;
				}
				else if( position % spans2 == 0 )
				{
					outRect.left = margin;
				}

				if( position < spans2 )
				{
					outRect.top = margin;
				}
			}
		} );

		grid.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				// Removes itself first, so it runs only once, after layout, when the grid width is
				// known. Returning true lets the frame draw.
				grid.getViewTreeObserver().removeOnPreDrawListener( this );
				// Item height is 9/16 of one column's width after subtracting spans+1 full
				// margins, matching the decoration's totals. Example: width 1080, 2 columns,
				// margin 16 gives (1080-48)/2 = 516, then 516/16*9 = 290.25, truncated to 290.
				adapter.setHeight( (int)( ( grid.getWidth() - (spans2 + 1) * margin ) / spans2 / 16f * 9 ) );
				return true;
			}
		} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PrivirelAnalytics.INSTANCE.logScreenView( "play-grid-view" );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A related item takes precedence over a category when both were given.
		if( relatedItem != null )
			manageDisposables( PlayManager.getInstance().getRelatedContent( relatedItem ).subscribe( adapter::setPager ) );
		else
			manageDisposables( PlayManager.getInstance().getPager( category ).subscribe( adapter::setPager ) );
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		adapter.stop();
	}
}
