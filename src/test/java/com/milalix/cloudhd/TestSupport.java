/*
 * Helpers shared by the tests. jpeg draws a solid image with AWT, writes it through ImageIO, and
 * reopens it with ExifInterface to add the tags. signIn sets the SDK's current token and profile
 * and saves the same token and user id through SiteUtils. waitFor drives Robolectric's paused main
 * looper while background work finishes, and serve and url run a JDK HttpServer on a free port and
 * build addresses to it.
 */
package com.milalix.cloudhd;

import static org.robolectric.Shadows.shadowOf;

import android.media.ExifInterface;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.milalix.cloudhd.util.SiteUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Shared test steps: real image files, a signed-in stand-in account, a loopback HTTP server.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Writes a JPEG of that size, with EXIF orientation and GPS when given. */
    public static File jpeg(File file, int width, int height, int orientation, String lat, String lon)
            throws IOException {
        // An RGB type without alpha, which the JPEG writer accepts.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The EXIF orientation code, 1 to 8, stored as text.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        if (lat != null) {
            // lat and lon are EXIF rational strings such as 48/1,30/1,0/1 for degrees, minutes and
            // seconds. The refs are fixed to north and east, so only those hemispheres can be
            // written.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        }
        // Rewrites the file; without this call the tags set above stay in memory only.
        exif.saveAttributes();
        return file;
    }

    /** The state a finished sign-in leaves: the stand-in's token and profile and the saved ones. */
    public static AccessToken signIn(String... permissions) {
        // nanoTime makes the token string differ on every call, while the user id stays the same
        // one the profile and the saved id use.
        AccessToken token = new AccessToken("token-" + System.nanoTime(), "100001", Arrays.asList(permissions));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile("100001", "Anna", "Berg"));
        SiteUtils.saveFacebookToken(ClouHDApplication.getInstance(), token.getToken());
        SiteUtils.saveFacebookID(ClouHDApplication.getInstance(), "100001");
        return token;
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time, after which the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives other threads real time; idleFor then advances the paused looper
            // clock by 100 ms and runs whatever became due, including results posted from those
            // threads.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A server on 127.0.0.1 answering every request on that path with the given body. */
    public static HttpServer serve(String path, final String contentType, final byte[] body,
                                   final String... headers) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, (HttpExchange exchange) -> {
            // Drains the uploaded body before answering, so the client has finished writing when
            // the reply comes.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // headers holds name, value pairs; an odd count makes headers[i + 1] throw on the last
            // name.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // A nonzero length is sent as Content-Length, while a length of 0 makes HttpServer
            // answer chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // getAddress gives the bound address, so the port is the one the system chose at create.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
