/*
 * Exercises the player fragment of MediaPlayerActivity on a generated silent WAV file: the sleep
 * timer, playback speed and picture-in-picture choices of its bottom-sheet menu, plus the tint of
 * the cast button. setUp writes the file to a temporary folder and opens it with a view intent.
 * clickSheetRow opens the sheet and taps one row, and each test then answers the dialog that row
 * shows.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.oman.news.on.twitter.R;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.provider.MediaRouteActionProviderExTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import app.widget.menu.sheet.MenuSheet;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	MediaPlayerActivity activity;
	ExoMediaPlayerFragment fragment;

	/** One second of 8 kHz mono 16-bit silence as a WAV file. */
	File makeWav() throws Exception {
		// 8000 samples a second × 2 bytes × 1 channel × 1 second gives 16000 bytes of data.
		int dataSize = 16000;
		// 44 bytes of RIFF header come before the samples. The buffer is zero-filled, so the data
		// is silence.
		ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		// The chunk size counts the 36 header bytes after it plus the data. Then come PCM format
		// 1, one channel, 8000 Hz, 16000 bytes a second, 2-byte frames and 16 bits per sample.
		wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(dataSize);
		File file = folder.newFile("silence.wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav.array());
		}
		return file;
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MediaPlayerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(makeWav()))).setup().get();
		fragment = (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Opens the sheet from the toolbar menu and clicks its row; the sheet closes. */
	void clickSheetRow(int row) {
		shadowOf(activity).clickMenuItem(R.id.menu_exo_media_player_more);
		shadowOf(Looper.getMainLooper()).idle();
		// The sheet is the first child of the dialog's design_bottom_sheet container.
		MenuSheet sheet = (MenuSheet) ((ViewGroup) fragment.menuDialog.findViewById(R.id.design_bottom_sheet)).getChildAt(0);
		assertTrue(fragment.menuDialog.isShowing());
		// A row click must also dismiss the dialog.
		sheet.findViewHolderForAdapterPosition(row).itemView.performClick();
		assertFalse(fragment.menuDialog.isShowing());
	}

	@Test
	public void sleepTimerPausesPlaybackOnceItsTimeHasPassed() {
		// Playback starts on its own once the file is opened.
		assertTrue(fragment.player.getPlayWhenReady());
		clickSheetRow(0);
		// The first timer choice pauses playback after more than four and at most five minutes of
		// looper time.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertTrue(fragment.player.getPlayWhenReady());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(fragment.player.getPlayWhenReady());
	}

	@Test
	public void chosenSpeedIsThePlayersSpeed() {
		clickSheetRow(1);
		// The fifth speed item is expected to be 1.5x.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(1.5f, fragment.player.getPlaybackParameters().speed, 0.001f);
	}

	@Test
	public void pictureInPictureStarts() {
		clickSheetRow(2);
		assertTrue(activity.isInPictureInPictureMode());
	}

	@Test
	public void castButtonShowsTintedIndicator() throws Exception {
		MenuBuilder menu = new MenuBuilder(activity);
		// The options menu is built by hand into a MenuBuilder so its items can be inspected.
		fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
		MenuItem cast = menu.findItem(R.id.menu_cast);
		MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast);
		// Creating the action view makes the provider build its media route button.
		provider.onCreateActionView();
		// The button's indicator drawable is expected to carry the primary colour.
		assertEquals(activity.getResources().getColor(R.color.primary),
				MediaRouteActionProviderExTest.tintOf(MediaRouteActionProviderExTest.indicatorOf(provider.getMediaRouteButton())));
	}
}
