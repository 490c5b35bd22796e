package model;

import geo.GeoPoint;
import json.JsonObject2;

/**
 * The route and price of a job as the server's job record carries it under "details": pickup
 * (from) and destination (to), their names, the vehicle category, the price and its currency, the
 * estimated duration (seconds) and distance (meters), and the route legs.
 */
public class JobDetails {
    public int categoryId;
    public GeoPoint from = new GeoPoint();
    public GeoPoint to = new GeoPoint();
    public String fromName = "";
    public String toName = "";
    public double price;
    public String currency = "";
    public int duration;
    /** A street job's place: where it was taken, its address and the radius (m) around it. */
    public GeoPoint location;
    public String address;
    public int radius;
    public int distance;
    public double distanceKm;
    /** A discount the booking grants, null without one. */
    public com.cyridor.common.data.job.fare.FareDiscount discount;
    public JsonObject2 legs;
    /** The quoted route's points, pickup to destination (a booking's quote). */
    public java.util.List<GeoPoint> route = new java.util.ArrayList<>();

    public JobDetails() {
    }

    public JobDetails(JsonObject2 json) {
        categoryId = json.optInt("cat", 0);
        JsonObject2 f = json.optObject("from");
        if (f != null) from = new GeoPoint(f);
        JsonObject2 t = json.optObject("to");
        if (t != null) to = new GeoPoint(t);
        fromName = json.optString("from_name", "");
        toName = json.optString("to_name", "");
        price = json.optDouble("price", 0);
        currency = json.optString("currency", "");
        duration = json.optInt("duration", 0);
        distance = json.optInt("distance", 0);
        legs = json.optObject("legs");
    }

    public JsonObject2 toJson() {
        JsonObject2 json = new JsonObject2().put("cat", categoryId).put("from", from.toJson()).put("to", to.toJson())
                .put("from_name", fromName).put("to_name", toName).put("price", price).put("currency", currency)
                .put("duration", duration).put("distance", distance);
        if (legs != null) json.put("legs", legs);
        return json;
    }
}
