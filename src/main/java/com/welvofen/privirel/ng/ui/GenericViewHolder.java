/*
 * Minimal RecyclerView holder that exposes its item view through a public field for direct
 * binding.
 */
package com.welvofen.privirel.ng.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GenericViewHolder extends RecyclerView.ViewHolder {

	public View view;

	public GenericViewHolder(View parentView) {
		super(parentView);
		view = parentView;
	}

}
