/*
 * Checks that an image fetched over HTTP reaches an ImageView through the app's animated image
 * loader, once with the memory cache and once with the disk cache. Each test serves a generated
 * PNG from a local server, initialises AppforoVolley with a cache type, and calls load, which
 * polls until a bitmap is shown. The disk test initialises again after stopping the server, so its
 * second load cannot use the network.
 */
package com.milalix.cloudhd.http;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.milalix.cloudhd.AppforoVolley;
import com.milalix.cloudhd.R;
import com.milalix.cloudhd.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderAnimateTest {

    /**
     * The PNG is a plain RGB image of the requested size, so a test can tell it apart only by its
     * width.
     */
    private static HttpServer servePng(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return TestSupport.serve("/avatar.png", "image/png", png.toByteArray());
    }

    /** Loads the URL into a fresh view the way the app's screens do and returns the width shown. */
    private static int load(String url) throws Exception {
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        AppforoVolley.getImageLoaderAnimate().get(url, ImageLoaderAnimate.getImageListener(view,
                R.drawable.person_image_empty, R.drawable.person_image_empty, true));
        // Polling ends only on a bitmap whose width is not 96, so a bitmap 96 wide never counts as
        // loaded; the test widths 30 and 40 keep clear of it.
        TestSupport.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() != 96);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void imageReachesTheViewThroughTheMemoryCache() throws Exception {
        HttpServer server = servePng(30, 20);
        AppforoVolley.init(RuntimeEnvironment.getApplication(), AppforoVolley.CacheType.MEMORY);

        assertEquals(30, load(TestSupport.url(server, "/avatar.png")));
        server.stop(0);
    }

    @Test
    public void imageIsServedFromTheDiskCacheOnceLoaded() throws Exception {
        HttpServer server = servePng(40, 20);
        String url = TestSupport.url(server, "/avatar.png");
        AppforoVolley.init(RuntimeEnvironment.getApplication(), AppforoVolley.CacheType.DISK);
        assertEquals(40, load(url));
        server.stop(0);

        // A new queue and cache over the same folder: the server is gone and Volley's own HTTP
        // cache holds no fresh entry, so only the disk image cache can answer.
        AppforoVolley.init(RuntimeEnvironment.getApplication(), AppforoVolley.CacheType.DISK);
        assertEquals(40, load(url));
    }
}
