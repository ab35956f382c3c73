/*
 * Volley request that sends an optional JSON body and turns the reply into a JSONObject. The
 * constructors serialise the body to a string, pick GET when there is no body and POST otherwise
 * in the url-only forms, and set a retry policy of one attempt with Config.CONNECTION_TIMEOUT. On
 * the network thread parseNetworkResponse inflates gzip bodies through isGzipped and
 * decompressResponse, decodes them with the charset from the headers, and parses them. The cache
 * entry comes from the server's headers, or from parseIgnoreCacheHeaders with a fixed two-day
 * lifetime when useCacheData is true. Failures while decoding or parsing come back as ParseError.
 */
package com.milalix.cloudhd.http;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.milalix.cloudhd.util.Config;
import com.milalix.cloudhd.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomJsonObjectRequest extends JsonRequest<JSONObject> {
    

    private Map<String, String> params;
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String TAG = LogUtils.makeLogTag(CustomJsonObjectRequest.class);
    private static final String HEADER_ENCODING = "Content-Encoding";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    /**
     * Compared whole against the Content-Encoding value; a value must equal this text or plain
     * gzip, ignoring case.
     */
    private static final String ENCODING_GZIP = "gzip,deflate";
    /**
     * When true, the response is cached for two days whatever the server's cache headers say.
     */
    private boolean useCacheData = false;

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean useCacheData) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(),
                listener, errorListener);
        this.useCacheData = useCacheData;
        // DefaultRetryPolicy(timeout, 0 retries, multiplier): the request is tried once, so the
        // backoff multiplier never takes effect.
        setRetryPolicy(new DefaultRetryPolicy(Config.CONNECTION_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public CustomJsonObjectRequest(int method, String url, JSONArray jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean useCacheData) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(),
                listener, errorListener);
        this.useCacheData = useCacheData;
        setRetryPolicy(new DefaultRetryPolicy(Config.CONNECTION_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public CustomJsonObjectRequest(String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean useCacheData) {
        // Delegates to the five-argument JSONObject constructor, which clears useCacheData; the
        // next line sets it again from the argument.
        this((jsonRequest == null) ? Method.GET : Method.POST, url,
                jsonRequest, listener, errorListener);
        this.useCacheData = useCacheData;

        setRetryPolicy(new DefaultRetryPolicy(Config.CONNECTION_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(),
                listener, errorListener);
        useCacheData = false;
        setRetryPolicy(new DefaultRetryPolicy(Config.CONNECTION_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public CustomJsonObjectRequest(int method, String url, JSONArray jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(),
                listener, errorListener);
        useCacheData = false;
        setRetryPolicy(new DefaultRetryPolicy(Config.CONNECTION_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public CustomJsonObjectRequest(String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // No body means GET and a body means POST; the method-taking constructor does the
        // serialising.
        this((jsonRequest == null) ? Method.GET : Method.POST, url,
                jsonRequest, listener, errorListener);
        useCacheData = false;
        setRetryPolicy(new DefaultRetryPolicy(Config.CONNECTION_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Runs on a Volley worker thread. A gzip body that fails to inflate is not an error:
     * decodedResponse stays null and the raw bytes are decoded instead, so text wrongly labelled
     * as gzip still parses.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String decodedResponse = null;
        try {
            if (isGzipped(response)) {
                try {
                    byte[] deCompressedBytes = decompressResponse(response.data);
                    // The charset comes from the Content-Type header; when none is given, Volley's
                    // parser falls back to ISO-8859-1.
                    decodedResponse = new String(deCompressedBytes, HttpHeaderParser.parseCharset(response.headers));

                } catch (IOException ioException) {
                    LogUtils.LOGD(TAG, " GZIP ERROR so NORMAL DECODE SUCCESSFULL");
                }


            } else {
                LogUtils.LOGD(TAG, "NORMAL DECODE SUCCESSFULL");
            }
            if (decodedResponse == null) {
                decodedResponse = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
            }

            // JSONObject rejects a top-level array or empty text with JSONException, which ends as
            // a ParseError below.
            return Response.success(new JSONObject(new JSONTokener(decodedResponse)),
                    (useCacheData) ? parseIgnoreCacheHeaders(response) : HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        } catch (OutOfMemoryError error) {
            // A body too large to hold as a string fails the request with a ParseError instead of
            // ending the worker thread.
            return Response.error(new ParseError(error));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Builds a cache entry that ignores Cache-Control and Expires: body, ETag, Date and headers
     * are copied, and both lifetimes are set to now plus 172,800,000 ms (2 * 24 * 60 * 60 * 1000,
     * two days).
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        // Stays 0 when the response has no Date header.
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        // May be null; Volley sends a stored ETag back as If-None-Match when it revalidates the
        // entry.
        serverEtag = headers.get("ETag");

        final long cacheHitButRefreshed = 2 * 24 * 60 * 60 * 1000; // in 2 days, cache will be hit, but also refreshed on background
        final long cacheExpired = 2 * 24 * 60 * 60 * 1000; // in 2 days this cache entry expires completely
        // softTtl equals ttl, so for two days Volley serves the entry from cache without a network
        // call, and afterwards it treats the entry as expired and fetches the response again.
        final long softExpire = now + cacheHitButRefreshed;
        final long ttl = now + cacheExpired;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }

    /**
     * Check if the response is in gzip format
     */
    public static boolean isGzipped(NetworkResponse response) {
        // Looks only at the headers, so a compressed body sent without the header is decoded as
        // plain text.
        return isGzipped(response.headers);
    }

    /**
     * Check if the HTTP Header is in gzip or deflate format
     */
    public static boolean isGzipped(Map<String, String> headers) {
        // Example: "GZIP" or "gzip,deflate" gives true; "deflate", or "gzip, deflate" with a
        // space, gives false, as does a null or empty map or one without a key spelled
        // Content-Encoding.
        boolean gzipped = headers != null && !headers.isEmpty()
                && headers.containsKey(HEADER_ENCODING)
                && (headers.get(HEADER_ENCODING).equalsIgnoreCase(ENCODING_GZIP) || headers
                .get(HEADER_ENCODING).equalsIgnoreCase("gzip"));
        if (gzipped) {
            LogUtils.LOGD(TAG, "GZIP ENABLE");
        }
        return gzipped;
    }

    /**
     * decompressig the gzip response from byte to byte.
     */
    public static byte[] decompressResponse(byte[] compressedBytes) throws IOException {
        // Both sizes are 16384, so each read fits tempBuffer; an inputBufferSize larger than
        // outputBufferSize would make read throw IndexOutOfBoundsException.
        int outputBufferSize = 16384;
        int inputBufferSize = 16384;
        ByteArrayOutputStream os = null;
        GZIPInputStream gzipInputStream = null;
        try {
            ByteArrayInputStream memstream = new ByteArrayInputStream(compressedBytes);
            // The constructor reads the gzip header at once, so bytes that are not gzip throw a
            // ZipException, an IOException, here.
            gzipInputStream = new GZIPInputStream(memstream);
            byte[] tempBuffer = new byte[outputBufferSize];
            os = new ByteArrayOutputStream();
            int size = 0;
            // Copies inflated chunks until read returns -1 at the end of the stream; the output
            // array grows as needed, so the whole body ends up in memory.
            while ((size = gzipInputStream.read(tempBuffer, 0, inputBufferSize)) != -1) {
                os.write(tempBuffer, 0, size);
            }
            return os.toByteArray();
        } finally {
            if (os != null) {
                os.close();
            }
            if (gzipInputStream != null) {
                gzipInputStream.close();
            }
        }
    }

}
