/*
 * Adds nothing to BottomSheetDialog; ExoMediaPlayerFragment sets a MenuSheet as its content.
 */
package com.wellaren.activity;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** A bottom sheet dialog that shows a MenuSheet. */
public class MenuBottomSheetDialog extends BottomSheetDialog {
	public MenuBottomSheetDialog(Context context) {
		super(context);
	}
}
