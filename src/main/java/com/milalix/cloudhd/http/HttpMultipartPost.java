/*
 * Uploads a multipart form to the URL given as the first argument of execute on AsyncTask's
 * background thread, and reports to an UploadListener on the main thread. doInBackground builds a
 * CustomMultiPartEntity from the params map, posts it through a DefaultHttpClient and parses the
 * reply as JSON. Meanwhile the entity's transferred callback turns bytes sent into a percentage
 * through publishProgress. onPostExecute then sorts the outcome: a null result or a reply with an
 * "errors" key goes to uploadFail, and any other reply goes to uploadSuccess.
 */
package com.milalix.cloudhd.http;

import android.os.AsyncTask;

import com.milalix.cloudhd.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link android.os.AsyncTask} to upload multipart data
 */
public class HttpMultipartPost
        extends AsyncTask<String, Integer, JSONObject> {

    private static final String TAG = LogUtils.makeLogTag(HttpMultipartPost.class);
    private UploadListener uploadListener;
    /**
     * Each value is a ContentBody, or an ArrayList of StringBody that is sent as one part per
     * element under the same key.
     */
    private HashMap<String, Object> params;
    /**
     * Last successfully parsed reply, which doInBackground returns, so an empty or non-JSON body
     * yields null.
     */
    private JSONObject result = null;
    /** Why doInBackground failed; onPostExecute hands it to uploadFail on the main thread. */
    private Exception failure;
    /**
     * Set from the entity's content length before the request executes, so the progress callback
     * divides by the full size.
     */
    long totalSize;

    public HttpMultipartPost(HashMap<String, Object> params, UploadListener uploadListener) {
        this.params = params;
        this.uploadListener = uploadListener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // No URL means no request: null reaches onPostExecute and, with failure unset, uploadFail
        // receives the JSONException "Error".
        if (params == null || params.length == 0) {
            return null;
        }
        JSONObject result;
        HttpClient client = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost request = new HttpPost(params[0]);
        try {
            CustomMultiPartEntity entity = new CustomMultiPartEntity(
                    new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            if (!isCancelled()) {
                                // Example: 512 of 2048 bytes gives (512 / 2048f) * 100 = 25;
                                // dividing as float keeps the long division from rounding down to
                                // 0.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        }
                    });
            for (Map.Entry<String, Object> param : this.params.entrySet()) {
                Object value = param.getValue();
                if (value instanceof ArrayList<?>) {
                    // Unchecked cast: an element that is not a StringBody throws
                    // ClassCastException in the loop, and the outer catch records it as the
                    // failure.
                    ArrayList<StringBody> strings = (ArrayList<StringBody>) value;
                    for (StringBody s : strings) {
                        entity.addPart(param.getKey(), s);
                    }
                } else {
                    // Any value that is neither a list nor a ContentBody fails this cast in the
                    // same way.
                    entity.addPart(param.getKey(), (ContentBody) param.getValue());
                }
            }
            totalSize = entity.getContentLength();
            request.setEntity(entity);

            HttpResponse response = client.execute(request, localContext);
            String responseBody = EntityUtils.toString(response.getEntity());

            if (responseBody != null && !responseBody.equals("")) {
                try {
                    result = new JSONObject(responseBody);
                    this.result = result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = this.result;
        } catch (Exception e) {
            // Catches network errors, failed casts and parts that cannot be added, and keeps the
            // exception for uploadFail.
            failure = e;
            result = null;
        } finally {
            // Runs on success and on failure alike, releasing the client's connections.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Called on the main thread for each value that the transferred callback publishes.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        LogUtils.LOGD("HttpMultipartPost", "[progress:" + progress[0] + "]");

        if (uploadListener != null) {
            uploadListener.updateProgress(progress[0]);
        }
    }

    /**
     * A null result is sent into the catch by throwing JSONException, so uploadFail receives the
     * stored failure when there is one.
     */
    @Override
    protected void onPostExecute(JSONObject data) {
        try {
            if (data == null) {
                throw new JSONException("Error");
            }

            // Example: {"errors":["a","b"]} gives "a", a newline, then "b";
            // {"errors":{"message":"x"}} gives "x" with a trailing newline. An error object
            // without "message" throws JSONException into the catch.
            if (data.has("errors")) {
                Object obj = data.get("errors");
                StringBuilder messages = new StringBuilder();
                if (obj instanceof JSONObject) {
                    messages.append(data.getJSONObject("errors").getString("message")).append("\n");
                } else {
                    JSONArray errors = data.getJSONArray("errors");
                    boolean needsNewline = false;
                    for (int i = 0; i < errors.length(); i++) {
                        messages.append(needsNewline ? "\n" : "").append(errors.getString(i));
                        needsNewline = true;
                    }
                }
                if (uploadListener != null) {
                    uploadListener.uploadFail(new Exception(messages.toString()));
                }
                return;
            }

            if (uploadListener != null) {
                uploadListener.uploadSuccess(data);
            }


            return;

        } catch (JSONException ex) {
            if (uploadListener != null) {
                uploadListener.uploadFail(failure != null ? failure : ex);
            }
        }
    }


    /**
     * updateProgress receives 0 to 100. Every call arrives on the main thread.
     */
    public interface UploadListener {
        public void updateProgress(int progress);

        public void uploadSuccess(JSONObject object);

        /**
         * Receives the exception from doInBackground, a JSONException when the reply was missing
         * or malformed, or an Exception holding the server's error messages.
         */
        public void uploadFail(Exception e);
    }

}
