package geocode;

import geo.GeoPoint2;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

/**
 * A place the driver picked: its text and coordinates, handed back to the job screens as
 * {"name": text, "coords": [lat, lon]} in the wire form GeoPoint2 reads (millionths of a degree).
 */
public class GeocodedAddress {
    public String text;
    public GeoPoint2 coords;

    public JsonObject2 toJson() throws JsonException {
        JsonArray2 point = new JsonArray2();
        point.put(GeoPoint2.toWire(coords.lat));
        point.put(GeoPoint2.toWire(coords.lon));
        return new JsonObject2().put("name", text).put("coords", point);
    }
}
