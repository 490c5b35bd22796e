/*
 * Contract for sinks that upload JSON event batches through a callback and report their batch size
 * and tag.
 */
package analytics.dispatch;

import java.util.List;

import app.http2.ApiClient;
import json.JsonObject2;

public interface EventSink {
    void send(List<? extends JsonObject2> events, ApiClient.UploadCallback callback);

    int getBatchSize();

    String getTag();
}
