/*
 * Unit conversion helper.
 */
package core.common.util;

import android.content.Context;

public class DisplayUtils {
	/** Density-independent pixels to whole pixels, rounded. */
	public static int dpToPx(Context context, float dp) {
		// At density 2.625, 10dp is 26.25, which rounds to 26 pixels.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
