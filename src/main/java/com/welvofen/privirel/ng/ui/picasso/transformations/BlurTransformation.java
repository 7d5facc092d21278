/*
 * Picasso transformation that blurs each loaded bitmap through Blur.of, using a radius,
 * down-sampling factor and color fixed at construction. key encodes all three, so Picasso caches
 * differently configured results apart. transform writes the source size into the shared factor
 * before each Blur.of call. It then recycles the source, as Picasso requires when a new bitmap is
 * returned.
 */
package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.welvofen.privirel.ng.ui.util.Blur;
import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation
{
	private final Blur.BlurFactor factor;
	private Context context;

	public BlurTransformation(Context context, int blurRadius, int downSampling, int color)
	{
		this.context = context;
		factor = new Blur.BlurFactor();
		factor.radius = blurRadius;
		factor.sampling = downSampling;
		factor.color = color;
	}

	@Override
	public String key()
	{
		return "blur-" + factor.radius + "-" + factor.sampling + "-" + factor.color;
	}

	@Override
	public Bitmap transform(Bitmap source)
	{
		factor.width = source.getWidth();
		factor.height = source.getHeight();
		Bitmap result = Blur.of(context, source, factor);
		source.recycle();
		return result;
	}
}
