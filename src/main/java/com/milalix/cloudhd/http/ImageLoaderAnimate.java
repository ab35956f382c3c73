/*
 * Builds a Volley ImageLoader on a given queue and cache, and makes listeners that put the loaded
 * bitmap into an ImageView. Volley first calls onResponse with isImmediate true, passing either
 * the cached bitmap or null while the request runs, and calls it again when the network answers.
 * The listener shows the placeholder on a null bitmap and fades in only network arrivals, so a
 * cached image appears without the animation.
 */
package com.milalix.cloudhd.http;

import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Volley ImageLoader whose listener can fade a freshly downloaded bitmap in.
 */
public class ImageLoaderAnimate extends ImageLoader {
    /**
     * Milliseconds, the unit AlphaAnimation.setDuration takes.
     */
    private static final int FADE_DURATION = 300;

    public ImageLoaderAnimate(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Shows defaultImageResId while loading and errorImageResId on failure (0 leaves the view as
     * it is). A bitmap from the network is faded in when animate is set; one from the cache
     * (isImmediate) is shown at once.
     */
    public static ImageListener getImageListener(final ImageView view,
                                                 final int defaultImageResId, final int errorImageResId,
                                                 final boolean animate) {
        return new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // A null bitmap means the load is still pending, so the default image shows until
                // the second call delivers the bitmap.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                    // A cached hit skips the fade even when animate is set, so it can't flash from
                    // transparent.
                    if (animate && !isImmediate) {
                        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                        fadeIn.setDuration(FADE_DURATION);
                        view.startAnimation(fadeIn);
                    }
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }
}
