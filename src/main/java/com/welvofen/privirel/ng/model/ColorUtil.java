/*
 * Converts Android color ints to gray and scales a color's brightness by another color's gray
 * level, using one shared static HSV buffer.
 */
package com.welvofen.privirel.ng.model;

import android.graphics.Color;

public abstract class ColorUtil {
	private static float[] hsv = new float[3];

	public static int getGrayscale(final int color) {
		// Integer average; e.g. 30, 60, 91 gives 181 / 3 = 60.
		final int value = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
		return Color.rgb(value, value, value);
	}

	public static int multiplyColorBrightnessWithColorsGrayscale(final int colorValue, final int grayscaleValue) {
		Color.colorToHSV(colorValue, hsv);
		// A gray level of 51 scales the HSV value by 0.2.
		hsv[2] *= (float) (getGrayscale(grayscaleValue) & 0xff) / (float) 0xff;
		return Color.HSVToColor(hsv);
	}
}
