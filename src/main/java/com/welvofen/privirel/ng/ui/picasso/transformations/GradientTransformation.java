/*
 * Center-crops a source bitmap into a new targetWidth by targetHeight ARGB_8888 bitmap, then fades
 * its left and bottom edges into gradientColor. It is a static helper, not itself a Picasso
 * Transformation. Each gradient runs from gradientColor to fully transparent (int 0) between its
 * start and end coordinates, and the strips beyond the start coordinates are painted solid. The
 * image is drawn first so that the gradients and solid strips cover it. The source is recycled, so
 * callers must not use it afterwards.
 */
package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

@SuppressWarnings("SuspiciousNameCombination")
public abstract class GradientTransformation
{
	public static Bitmap transform(final Bitmap source, int gradientColor, float leftGradientStart, float leftGradientEnd, float bottomGradientStart, float bottomGradientEnd, float targetWidth, float targetHeight)
	{
		Paint backingPaint = new Paint();
		backingPaint.setColor(gradientColor);
		backingPaint.setStyle(Paint.Style.FILL);

		GradientDrawable leftGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{gradientColor, 0});
		GradientDrawable bottomGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{gradientColor, 0});

		Bitmap image = Bitmap.createBitmap((int)targetWidth, (int)targetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);

		Matrix inputMatrix = new Matrix();

		// Comparing these cross products compares aspect ratios without division. Example: a
		// 200x100 source and a 100x100 target give dw 20000 > dh 10000, so the source is wider: m
		// = 100/100 = 1 and tx = 0.5*(100-200) = -50, which crops 50 px from each side.
		float dw = source.getWidth() * targetHeight;
		float dh = source.getHeight() * targetWidth;
		float m = 0, tx = 0, ty = 0;
		if (dw > dh)
		{
			m = targetHeight / source.getHeight();
			tx = 0.5f * (targetWidth - (source.getWidth() * m));
		}
		else
		{
			// When the source is relatively taller, or has the same ratio, it fits the width and
			// is centered vertically, cropping top and bottom.
			m = targetWidth / source.getWidth();
			ty = 0.5f * (targetHeight - (source.getHeight() * m));
		}
		inputMatrix.setScale(m, m);
		inputMatrix.postTranslate(Math.round(tx), Math.round(ty));

		canvas.drawBitmap(source, inputMatrix, null);

		leftGradient.setBounds((int)leftGradientStart, 0, (int)leftGradientEnd, canvas.getHeight());
		// For the bottom fade, bottomGradientEnd is the top edge and bottomGradientStart the lower
		// edge, because BOTTOM_TOP puts gradientColor at the bottom.
		bottomGradient.setBounds(0, (int)bottomGradientEnd, canvas.getWidth(), (int)bottomGradientStart);
		leftGradient.draw(canvas);
		bottomGradient.draw(canvas);

		canvas.drawRect(0, 0, leftGradientStart, canvas.getHeight(), backingPaint);
		canvas.drawRect(0, bottomGradientStart, canvas.getWidth(), canvas.getHeight(), backingPaint);
		source.recycle();

		return image;
	}
}
