/*
 * Extends the media-router action provider so that each cast button it creates or returns shows a
 * remote indicator tinted with the app's primary color. Both the creation hook and the getter pass
 * the button through the tinting method, which reads the indicator drawable from a MediaRouter
 * theme.
 */
package com.wellaren.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class MediaRouteActionProviderEx extends MediaRouteActionProvider {

    // Tints the cast indicator of the button with the app's primary color
    public final void tintRemoteIndicator(MediaRouteButton mediaRouteButton) {
        // The overridden getter is marked nullable, so a null button is skipped.
        if (mediaRouteButton == null) {
            return;
        }

        ContextThemeWrapper context =
                new ContextThemeWrapper(getContext(), com.oman.news.on.twitter.R.style.Theme_MediaRouter);
        // Resolves the enabled-route drawable through the app's button style attribute within the
        // themed context.
        TypedArray mediaRouteButtonStyle =
                context.obtainStyledAttributes(null, R.styleable.MediaRouteButton,
                        com.oman.news.on.twitter.R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = mediaRouteButtonStyle.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The TypedArray is recycled as soon as the drawable has been read, because it is not used
        // again.
        mediaRouteButtonStyle.recycle();

        DrawableCompat.setTint(
                drawable,
                getContext().getResources().getColor(com.oman.news.on.twitter.R.color.primary));
        // Copying the button's current drawable state makes a stateful indicator show the state
        // the button is already in.
        drawable.setState(mediaRouteButton.getDrawableState());

        mediaRouteButton.setRemoteIndicatorDrawable(drawable);
    }

    @Override
    @Nullable
    public MediaRouteButton getMediaRouteButton() {
        final MediaRouteButton mediaRouteButton = super.getMediaRouteButton();
        tintRemoteIndicator(mediaRouteButton);
        return mediaRouteButton;
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        final MediaRouteButton mediaRouteButton = super.onCreateMediaRouteButton();
        tintRemoteIndicator(mediaRouteButton);
        return mediaRouteButton;
    }

    public MediaRouteActionProviderEx(Context context) {
        super(context);
    }
}
