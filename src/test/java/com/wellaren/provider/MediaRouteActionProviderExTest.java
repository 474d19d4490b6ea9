/*
 * Robolectric test that the media route button from MediaRouteActionProviderEx, created under
 * AppTheme, has its remote indicator tinted with the primary color. indicatorOf() and tintOf() use
 * reflection to reach the drawable and its tint, since the button exposes neither.
 */
package com.wellaren.provider;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.oman.news.on.twitter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MediaRouteActionProviderExTest {
	@Test
	public void createdButtonShowsIndicatorTintedWithPrimary() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The theme is set before the provider is built, so the button is created with AppTheme's
		// attributes.
		activity.setTheme(R.style.AppTheme);
		MediaRouteButton button = new MediaRouteActionProviderEx(activity).onCreateMediaRouteButton();

		assertEquals(activity.getResources().getColor(R.color.primary), tintOf(indicatorOf(button)));
	}

	public static Drawable indicatorOf(MediaRouteButton button) throws Exception {
		// The indicator drawable lives only in a private field of MediaRouteButton.
		Field field = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
		field.setAccessible(true);
		return (Drawable) field.get(button);
	}

	public static int tintOf(Drawable drawable) throws Exception {
		// DrawableCompat.setTint calls Drawable.setTint, which keeps the tint in the drawable's state.
		Object state = drawable.getConstantState();
		// The tint field may be declared on a superclass of the constant state, so the search
		// walks up the class hierarchy and takes the first field named mTint or mTintList.
		for (Class<?> type = state.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getName().equals("mTint") || field.getName().equals("mTintList")) {
					field.setAccessible(true);
					return ((ColorStateList) field.get(state)).getDefaultColor();
				}
			}
		}
		// Reaching the top of the hierarchy without a tint field fails the test instead of
		// returning a made-up color.
		throw new AssertionError(state.getClass() + " has no tint");
	}
}
