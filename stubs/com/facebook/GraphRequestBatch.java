/*
 * Stand-in for the Facebook SDK's GraphRequestBatch: requests run in order by
 * GraphRequest.executeBatchAndWait.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequestBatch {
    final List<GraphRequest> requests;

    public GraphRequestBatch(Collection<GraphRequest> requests) {
        this.requests = new ArrayList<>(requests);
    }
}
