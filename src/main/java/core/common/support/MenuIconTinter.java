/*
 * Recolours a menu item's icon from a colour resource.
 */
package core.common.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTinter {
	/**
	 * Tints the item's icon with a colour resource; the icon is mutated so other users of the same
	 * drawable keep their colour.
	 */
	public static void tint(Context context, MenuItem item, int colourRes) {
		Drawable icon = item.getIcon();
		// Items without an icon are left unchanged.
		if (icon == null) {
			return;
		}
		// Mutating before wrapping gives this item its own drawable state. The wrapped drawable is
		// set back on the item so the tint shows.
		icon = DrawableCompat.wrap(icon.mutate());
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, colourRes));
		item.setIcon(icon);
	}
}
