/*
 * Plays one media address with ExoPlayer and offers extra actions in a bottom sheet. The player is
 * built with its surface in onCreateView and released in onDestroy; one main-thread handler
 * carries the sleep timer. The options menu adds a cast button and a "more" item, and the "more"
 * item builds a MenuSheet from a second menu resource whose taps go to MediaMenuItemListener. The
 * static helpers below take the fragment as a parameter, so code outside it can call them.
 */
package com.wellaren.fragment;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.oman.news.on.twitter.R;
import com.wellaren.activity.MenuBottomSheetDialog;

import app.ui.MediaMenuItemListener;
import app.widget.menu.sheet.MenuSheet;

/**
 * Plays the media address of ARG_MEDIA_URL with ExoPlayer; its menu sheet sets a sleep timer and
 * the speed, or starts picture-in-picture.
 */
public class ExoMediaPlayerFragment extends Fragment {
	public static final String ARG_MEDIA_URL = "ARG_MEDIA_URL";

	/**
	 * Bound to the main looper, so the timer's pause runs on the main thread where the player was
	 * built.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public ExoPlayer player;
	public MenuBottomSheetDialog menuDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SurfaceView surfaceView = new SurfaceView(getContext());
		player = new ExoPlayer.Builder(getContext()).build();
		player.setVideoSurfaceView(surfaceView);
		player.setMediaItem(MediaItem.fromUri(getArguments().getString(ARG_MEDIA_URL)));
		player.prepare();
		player.setPlayWhenReady(true);
		return surfaceView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending sleep timer so it cannot pause a player that has been released.
		handler.removeCallbacksAndMessages(null);
		player.release();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.exo_media_player_option_menu, menu);
		// Offers the cast button only for routes that support remote playback.
		MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_cast));
		provider.setRouteSelector(new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_exo_media_player_more) {
			showMenuSheet();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showMenuSheet() {
		// A MenuBuilder gives a Menu that the action bar never shows; it is inflated only to
		// supply the sheet's rows.
		Menu menu = new MenuBuilder(getContext());
		getActivity().getMenuInflater().inflate(R.menu.exo_media_player_sheet_menu, menu);
		menuDialog = new MenuBottomSheetDialog(getContext());
		menuDialog.setContentView(new MenuSheet(getContext(), menu, new MediaMenuItemListener(this, menuDialog)));
		menuDialog.show();
	}

	/** Offers sleep times; playback pauses when the chosen time has passed. */
	public static void showTimerDialog(ExoMediaPlayerFragment fragment) {
		final int[] minutes = fragment.getResources().getIntArray(R.array.sleep_timer_minutes);
		String[] labels = new String[minutes.length];
		for (int i = 0; i < minutes.length; i++) {
			// Labels and minutes share indexes, so which picks the minutes of the tapped label.
			labels[i] = fragment.getString(R.string.minutes, minutes[i]);
		}
		new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.sleep_timer).setItems(labels, (dialog, which) -> {
			// Only one timer runs at a time: choosing a new time clears the old one, along with
			// any other message on this handler.
			fragment.handler.removeCallbacksAndMessages(null);
			// Minutes become milliseconds: a choice of 15 gives 15 * 60000 = 900000 ms before the
			// pause.
			fragment.handler.postDelayed(() -> fragment.player.pause(), minutes[which] * 60000L);
		}).show();
	}

	/** Offers playback speeds and applies the chosen one. */
	public static void showSpeedDialog(ExoMediaPlayerFragment fragment) {
		final String[] speeds = fragment.getResources().getStringArray(R.array.playback_speeds);
		new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.playback_speed).setItems(speeds,
				(dialog, which) -> fragment.player.setPlaybackSpeed(Float.parseFloat(speeds[which]))).show();
	}

	public static void startPictureInPicture(ExoMediaPlayerFragment fragment) {
		// Uses default parameters; enterPictureInPictureMode needs API level 26 and an activity
		// that allows picture-in-picture.
		fragment.getActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
	}
}
