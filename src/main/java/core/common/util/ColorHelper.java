/*
 * Picks black or white for text drawn over a colour string.
 */
package core.common.util;

import android.graphics.Color;

public class ColorHelper {
	/**
	 * The colour that reads on the given background: white on a dark colour, black on a light one.
	 */
	public static int getContrastColor(String color) {
		int value = Color.parseColor(color);
		// Weighted brightness runs from 0 to 1. Grey #808080 gives 128/255 ≈ 0.502, so black is
		// returned. A string that parseColor cannot read throws.
		double luminance = (0.299 * Color.red(value) + 0.587 * Color.green(value) + 0.114 * Color.blue(value)) / 255;
		return luminance < 0.5 ? Color.WHITE : Color.BLACK;
	}
}
