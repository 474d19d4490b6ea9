/*
 * Lets a pull-to-refresh start when any one of several listed children is visible and scrolled to
 * its top.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts only from the children named in setSwipeableChildren,
 * when one of them is shown and at its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	public View[] swipeableChildren = new View[0];

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ids are resolved when this is called, so call it after the children exist. An id that is not
	 * found leaves a null slot, which canChildScrollUp skips.
	 */
	public void setSwipeableChildren(int... ids) {
		swipeableChildren = new View[ids.length];
		for (int i = 0; i < ids.length; i++) {
			swipeableChildren[i] = findViewById(ids[i]);
		}
	}

	/**
	 * Returning false allows the pull. With no children set, this always returns true and no pull
	 * starts.
	 */
	@Override
	public boolean canChildScrollUp() {
		for (View child : swipeableChildren) {
			if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
