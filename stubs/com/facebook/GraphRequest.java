/*
 * Stand-in for the Facebook SDK's GraphRequest: each request is answered by the in-memory Graph
 * (Graph.java) instead of Facebook's servers.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {
    final AccessToken accessToken;
    final String graphPath;
    final Bundle parameters;
    final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, httpMethod, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, Bitmap image,
                                                     String caption, Bundle params, Callback callback) {
        GraphRequest request = new GraphRequest(accessToken, graphPath, params, HttpMethod.POST, callback);
        request.parameters.putParcelable("picture", image);
        if (caption != null) {
            request.parameters.putString("caption", caption);
        }
        return request;
    }

    /**
     * Returns at once; the answer reaches the callback later, on the main thread.
     */
    public void executeAsync() {
        // Unlike the SDK, which does the work off the main thread and only calls back there, this
        // runs the whole request on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    /**
     * Runs the requests in order on the calling thread, one callback each.
     */
    public static List<GraphResponse> executeBatchAndWait(GraphRequestBatch batch) {
        List<GraphResponse> responses = new ArrayList<>();
        // The SDK sends a batch as one server call; here each request runs separately.
        for (GraphRequest request : batch.requests) {
            responses.add(request.execute());
        }
        return responses;
    }

    private GraphResponse execute() {
        GraphResponse response = Graph.handle(this);
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
