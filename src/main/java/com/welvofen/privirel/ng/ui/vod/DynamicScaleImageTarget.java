/*
 * A Picasso target that sets the image view's scale type from the loaded bitmap's shape. A bitmap
 * wider than tall uses the landscape scaling; otherwise, including a square one, it uses the
 * portrait scaling. The failure and placeholder drawables are shown only when they are non-null;
 * otherwise the current image is left in place.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Helper class for Picasso for implementing auto scaling.
 */
public class DynamicScaleImageTarget implements Target {
    /**
     * Picasso holds targets only weakly, so the caller must keep a reference to this object until
     * loading finishes.
     */
    private ImageView image;
    private ScaleType portraitScaling, landscapeScaling;

    public DynamicScaleImageTarget(ImageView target, ScaleType portraitScaling, ScaleType landscapeScaling) {
        image = target;
        this.portraitScaling = portraitScaling;
        this.landscapeScaling = landscapeScaling;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        ScaleType scaling = bitmap.getWidth() > bitmap.getHeight() ? landscapeScaling : portraitScaling;
        image.setScaleType(scaling);
        image.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable drawable) {
        if(drawable != null) {
            image.setImageDrawable(drawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        if(drawable != null) {
            image.setImageDrawable(drawable);
        }
    }
}
