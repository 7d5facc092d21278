/*
 * RecyclerView holder base whose update hook does nothing until a subclass overrides it to bind an
 * item.
 */
package com.welvofen.privirel.ng.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolderBase<T> extends RecyclerView.ViewHolder {

	public ItemViewHolderBase(View itemView) {
		super(itemView);
	}

	public void update(T item) {}
}
