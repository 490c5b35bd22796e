package zd;

import java.util.ArrayList;

import geo.GeoPoint;
import http.UrlRequestClient;
import json.JsonArray2;
import json.JsonObject2;
import model.JobDetails;
import net.ApiContext;
import net.ResponseCallback;

/**
 * The route quote for a booking: asks the quote server for the route between two points and
 * applies its answer (distance in metres, duration in seconds, the route's points) to the job's
 * details. The caller's request id comes back as the callback's tag.
 */
public class QuoteService extends UrlRequestClient {
    public QuoteService(String serverUrl, ApiContext context) {
        super(serverUrl, context);
    }

    public void requestQuote(GeoPoint from, GeoPoint to, ResponseCallback callback, int requestId) {
        get("quote", new JsonObject2().put("from", from.toJson()).put("to", to.toJson()), callback, requestId);
    }

    public void applyQuote(JsonObject2 quote, JobDetails details) {
        details.distance = quote.getInt("distance");
        details.duration = quote.getInt("duration");
        details.route = new ArrayList<>();
        JsonArray2 points = quote.optArray("route");
        for (int i = 0; points != null && i < points.length(); i++) {
            details.route.add(new GeoPoint(points.getObject(i)));
        }
    }
}
