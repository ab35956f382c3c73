/*
 * Sends the same multipart upload as HttpMultipartPost, but as an HTTP PUT. doInBackground builds
 * the entity from the params map, sends it to the URL given to execute and parses the JSON reply,
 * while progress reaches the listener as a percentage of the entity's content length. The listener
 * type is HttpMultipartPost.UploadListener, so one callback can serve both uploads. onPostExecute
 * routes a null reply or an "errors" key to uploadFail and any other reply to uploadSuccess.
 */
package com.milalix.cloudhd.http;

import android.os.AsyncTask;

import com.milalix.cloudhd.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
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
public class HttpMultipartPut
        extends AsyncTask<String, Integer, JSONObject> {

    private static final String TAG = LogUtils.makeLogTag(HttpMultipartPut.class);

    private HttpMultipartPost.UploadListener uploadListener;
    /**
     * Values are ContentBody parts, or ArrayLists of StringBody that repeat one key once per
     * element.
     */
    private HashMap<String, Object> params;
    /**
     * Only a successfully parsed reply is stored here, so an empty or non-JSON body leaves it
     * null.
     */
    private JSONObject result = null;
    /** Why doInBackground failed; onPostExecute hands it to uploadFail on the main thread. */
    private Exception failure;
    /**
     * Filled in before the request runs; the percentage in the progress callback is bytes sent
     * divided by this.
     */
    long totalSize;

    public HttpMultipartPut(HashMap<String, Object> params, HttpMultipartPost.UploadListener uploadListener) {
        this.params = params;
        this.uploadListener = uploadListener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Without a URL nothing is sent, and onPostExecute reports the JSONException "Error".
        if (params == null || params.length == 0) {
            return null;
        }
        JSONObject result;
        HttpClient client = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPut request = new HttpPut(params[0]);
        try {
            CustomMultiPartEntity entity = new CustomMultiPartEntity(
                    new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            if (!isCancelled()) {
                                // Example: 300 of 1200 bytes gives (300 / 1200f) * 100 = 25.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        }
                    });
            for (Map.Entry<String, Object> param : this.params.entrySet()) {
                Object value = param.getValue();
                if (value instanceof ArrayList<?>) {
                    // Erased generic cast: each element is checked only as it is read, and one
                    // that is not a StringBody ends in the outer catch.
                    ArrayList<StringBody> strings = (ArrayList<StringBody>) value;
                    for (StringBody s : strings) {
                        entity.addPart(param.getKey(), s);
                    }
                } else {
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
            // Kept so uploadFail reports the real cause instead of the generic JSONException.
            failure = e;
            result = null;
        } finally {
            // Shuts the client down after every attempt, whether it succeeded or not.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        LogUtils.LOGD("HttpMultipartPost", "[progress:" + progress[0] + "]");

        if (uploadListener != null) {
            uploadListener.updateProgress(progress[0]);
        }
    }

    /**
     * Throwing for a null reply funnels it into the same catch that handles malformed error
     * objects.
     */
    @Override
    protected void onPostExecute(JSONObject data) {
        try {
            if (data == null) {
                throw new JSONException("Error");
            }

            // An errors object gives its "message" plus a newline, and an errors array gives its
            // entries joined by newlines; either way the upload counts as failed.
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

}
