/*
 * Static helpers that load a URL into an ImageView through the Picasso singleton, with an optional
 * placeholder and either a transformation or a size cap. When the url is null, the placeholder is
 * set directly; if the placeholder is also 0, the view is left unchanged.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public abstract class ImageLoader {

	public static void loadImage(Context context, String url, ImageView imageView) {
		// 0 means no placeholder, and null means no transformation.
		loadImage(context, url, imageView, 0, null);
	}

	//-----------------------------------------------------------------------------------------
	public static void loadImage(Context context, String url, ImageView imageView, int placeHolderRes, int width, int height) {
		if (url != null) {
			RequestCreator picassoCreator = Picasso.get().load(url);
			if (placeHolderRes != 0) {
				picassoCreator.placeholder(placeHolderRes);
			}
			// onlyScaleDown limits resize to shrinking. For example, a 2000x1000 image with a
			// 400x200 target is reduced, while a 100x50 image keeps its size.
			picassoCreator.resize(width, height).onlyScaleDown().into(imageView);
		} else if (placeHolderRes != 0) {
			imageView.setImageResource(placeHolderRes);
		}
	}

	//-----------------------------------------------------------------------------------------
	public static void loadImage(Context context, String url, ImageView imageView, int placeHolderRes, Transformation transformation) {
		if (url != null) {
			RequestCreator picassoCreator = Picasso.get().load(url);
			if (placeHolderRes != 0) {
				picassoCreator.placeholder(placeHolderRes);
			}
			if (transformation != null) {
				picassoCreator.transform(transformation);
			}
			picassoCreator.into(imageView);
		} else if (placeHolderRes != 0) {
			imageView.setImageResource(placeHolderRes);
		}
	}

	//-----------------------------------------------------------------------------------------
	public static void loadImageWithDimenSize(Context context, String url, ImageView imageView, int placeHolderRes, int widthDimenRes, int heightDimenRes) {
		if (url != null) {
			RequestCreator picassoCreator = Picasso.get().load(url);
			if (placeHolderRes != 0) {
				picassoCreator.placeholder(placeHolderRes);
			}
			// Same as the pixel-size overload, except that the dimension resources are resolved to
			// pixels by Picasso.
			picassoCreator.resizeDimen(widthDimenRes, heightDimenRes).onlyScaleDown().into(imageView);
		} else if (placeHolderRes != 0) {
			imageView.setImageResource(placeHolderRes);
		}
	}
}
