/*
 * Picasso transformation that draws the source over a same-sized rectangle filled with a fixed
 * color, with a 2 px corner radius, so transparent pixels of the source show that color. key
 * includes the color, so results with different colors are cached apart. The source is recycled
 * after it has been drawn onto the new bitmap.
 */
package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class SolidBackgroundTransformation implements Transformation
{
	private final Paint paint;

	public SolidBackgroundTransformation(int color)
	{
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}

	@Override
	public String key()
	{
		return "Solid " + paint.getColor();
	}

	@Override
	public Bitmap transform(Bitmap source)
	{
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), 2, 2, paint);
		canvas.drawBitmap(source, 0, 0, null);
		source.recycle();
		return result;
	}
}
