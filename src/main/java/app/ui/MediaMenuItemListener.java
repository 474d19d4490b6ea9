/*
 * Handles taps in the media player's bottom-sheet menu. It closes the sheet if it is still
 * showing, then opens the timer dialog, opens the speed dialog or starts picture-in-picture for
 * the fragment, chosen by the tapped item's id.
 */
package app.ui;

import android.view.MenuItem;

import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.oman.news.on.twitter.R;

import app.widget.menu.sheet.MenuSheet;

public class MediaMenuItemListener implements MenuSheet.OnMenuItemClickListener {
	public final ExoMediaPlayerFragment fragment;
	public final MenuBottomSheetDialog dialog;

	public MediaMenuItemListener(ExoMediaPlayerFragment fragment, MenuBottomSheetDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override public boolean onMenuItemClick(MenuItem item) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		if (item.getItemId() == R.id.menu_exo_media_player_timer) {
			ExoMediaPlayerFragment.showTimerDialog(fragment);
			return true;
		} else if (item.getItemId() == R.id.menu_exo_media_player_speed) {
			ExoMediaPlayerFragment.showSpeedDialog(fragment);
			return true;
		} else if (item.getItemId() == R.id.menu_exo_media_player_pip) {
			ExoMediaPlayerFragment.startPictureInPicture(fragment);
			return true;
		}
		// Ids that match no branch are still reported as handled, so every tap is consumed.
		return true;
	}
}
