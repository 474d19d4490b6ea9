/*
 * Colour arithmetic helper.
 */
package core.common.support;

import android.graphics.Color;

public class ColorShades {
	/**
	 * Darkens a colour by a fraction of each channel: 0.2 leaves 80% of red, green and blue.
	 */
	public static int darken(int color, double amount) {
		// Each channel is scaled and truncated while alpha is kept: red 101 at amount 0.2 gives
		// 80.8, stored as 80.
		double keep = 1.0 - amount;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
				(int) (Color.blue(color) * keep));
	}
}
