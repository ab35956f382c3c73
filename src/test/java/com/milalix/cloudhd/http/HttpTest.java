/*
 * Exercises HttpMultipartPost and HttpMultipartPut against a loopback server, and the app's Volley
 * queue with CustomJsonObjectRequest. Each upload test records progress values and exactly one
 * outcome through the shared listener. run executes the task, blocks on its background result,
 * then idles the main looper so that the callback is delivered. The Volley tests run the looper
 * until a response or error arrives, then check the parsed object, the cache entry or the error
 * type.
 */
package com.milalix.cloudhd.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.milalix.cloudhd.AppforoVolley;
import com.milalix.cloudhd.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Every test assigns this field, because stopServer calls stop on it without a null check.
     */
    private HttpServer server;
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Holds the JSONObject on success or the exception message on failure; for fetch, it holds the
     * response or the VolleyError. Tests expect exactly one entry.
     */
    private final List<Object> outcome = new ArrayList<>();

    private final HttpMultipartPost.UploadListener listener = new HttpMultipartPost.UploadListener() {
        @Override
        public void updateProgress(int value) {
            progress.add(value);
        }

        @Override
        public void uploadSuccess(JSONObject object) {
            outcome.add(object);
        }

        @Override
        public void uploadFail(Exception e) {
            // Only the message is kept, so failures are compared as text.
            outcome.add(e.getMessage());
        }
    };

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static HashMap<String, Object> params() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // A 64 KiB file part with a file name, and below it a list of two string parts under one
        // key, so the tasks get both single bodies and lists.
        params.put("file", new ByteArrayBody(new byte[64 * 1024], "photo.jpg"));
        ArrayList<StringBody> tags = new ArrayList<>();
        tags.add(new StringBody("a"));
        tags.add(new StringBody("b"));
        params.put("tags", tags);
        return params;
    }

    /** Runs the task against a server answering that body, then delivers its results on the main thread. */
    private Object run(AsyncTask<String, Integer, JSONObject> task, String answer) throws Exception {
        server = TestSupport.serve("/upload", "application/json", answer.getBytes("UTF-8"));
        task.execute(TestSupport.url(server, "/upload"));
        // get blocks until doInBackground returns. The result callback is only queued on the
        // paused main looper, which idle then runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one outcome, so a task reports either success or failure, never both.
        assertEquals(1, outcome.size());
        return outcome.get(0);
    }

    @Test
    public void postReportsProgressAndSuccess() throws Exception {
        Object result = run(new HttpMultipartPost(params(), listener), "{\"id\":\"7\"}");

        assertEquals("7", ((JSONObject) result).getString("id"));
        // Progress is a percentage whose last value reaches 100 once the whole body is written.
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void putReportsProgressAndSuccess() throws Exception {
        Object result = run(new HttpMultipartPut(params(), listener), "{\"id\":\"8\"}");

        assertEquals("8", ((JSONObject) result).getString("id"));
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void postErrorsObjectFailsWithItsMessage() throws Exception {
        // Both error shapes become failures, not successes: an object's message ends in a newline,
        // while an array's messages are joined by newlines with none after the last.
        assertEquals("Bad album\n", run(new HttpMultipartPost(params(), listener),
                "{\"errors\":{\"message\":\"Bad album\"}}"));
    }

    @Test
    public void putErrorsArrayFailsWithEachMessage() throws Exception {
        assertEquals("Too large\nBad type", run(new HttpMultipartPut(params(), listener),
                "{\"errors\":[\"Too large\",\"Bad type\"]}"));
    }

    @Test
    public void unreachableServerFailsOnceWithItsCause() throws Exception {
        // Starting and then stopping a server yields a port nothing listens on, so the connection
        // is refused at once.
        server = TestSupport.serve("/upload", "application/json", new byte[0]);
        String url = TestSupport.url(server, "/upload");
        server.stop(0);
        // An AsyncTask can execute only once, so each task in this fresh pair runs a single time.
        for (AsyncTask<String, Integer, JSONObject> task : Arrays.asList(
                new HttpMultipartPost(params(), listener), new HttpMultipartPut(params(), listener))) {
            // Cleared for each task so that each one is checked for exactly one outcome.
            outcome.clear();
            task.execute(url).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, outcome.size());
            assertTrue(outcome.get(0).toString().contains("refused"));
        }
    }

    /** Sends the request through the app's Volley queue; the result is a JSONObject or a VolleyError. */
    private Object fetch(String path, byte[] body, boolean useCacheData, String... headers) throws Exception {
        server = TestSupport.serve(path, "application/json", body, headers);
        // The null body makes this a plain GET; useCacheData is handed to the request as is.
        AppforoVolley.getRequestQueue().add(new CustomJsonObjectRequest(Request.Method.GET,
                TestSupport.url(server, path), (JSONObject) null,
                response -> outcome.add(response), (VolleyError error) -> outcome.add(error), useCacheData));
        // Volley answers on its own threads and posts the result to the main looper, so waitFor
        // has to run that looper.
        TestSupport.waitFor(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    @Test
    public void gzipBodyIsInflatedAndCachedForTwoDays() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            // The gzip stream is closed before toByteArray so that its trailer has been written.
            out.write("{\"version\":\"2.0\"}".getBytes("UTF-8"));
        }
        // Taken before the request so that the lower bound holds whatever time the request takes.
        long before = System.currentTimeMillis();

        // The reply says no-cache, which Volley's HttpHeaderParser would not cache, so the entry
        // checked below must get its expiry from the request itself.
        Object result = fetch("/gzip", gzip.toByteArray(), true, "Content-Encoding", "gzip",
                "Cache-Control", "no-cache");

        assertEquals("2.0", ((JSONObject) result).getString("version"));
        Cache.Entry entry = AppforoVolley.getRequestQueue().getCache().get(TestSupport.url(server, "/gzip"));
        // Two days is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms after the time taken before the
        // request.
        assertTrue(entry.ttl >= before + 2L * 24 * 60 * 60 * 1000);
        // softTtl is checked as well, so the entry is neither refreshed nor expired within those
        // two days.
        assertTrue(entry.softTtl >= before + 2L * 24 * 60 * 60 * 1000);
    }

    @Test
    public void bodyThatIsNoObjectIsAParseError() throws Exception {
        // The body is valid JSON but an array, so the failure comes from expecting an object, not
        // from malformed text.
        assertTrue(fetch("/array", "[1,2]".getBytes("UTF-8"), false) instanceof ParseError);
    }
}
