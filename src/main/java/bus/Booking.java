package bus;

import json.JsonObject2;

/**
 * One booking on a bus run: how many travel, where (the place's number and name), and its
 * attributes ("info", "cnt_wc" wheelchairs).
 */
public class Booking {
    public static class Place {
        public String name = "";
        public String number = "";
    }

    /** Free attributes (a booking's, a vehicle's); a missing one reads as null or the default (text), or 0 (number). */
    public static class Attributes {
        public JsonObject2 json = new JsonObject2();

        public String getString(String key) {
            return json.optString(key, null);
        }

        public String getString(String key, String fallback) {
            return json.optString(key, fallback);
        }

        public int getInt(String key) {
            return json.optInt(key, 0);
        }
    }

    public long id;
    public int count;
    public Attributes attributes = new Attributes();
    public Place place = new Place();

    public static Booking from(JsonObject2 json) {
        Booking b = new Booking();
        b.id = json.optLong("id", 0);
        b.count = json.optInt("count", 1);
        JsonObject2 attrs = json.optObject("attributes");
        if (attrs != null) {
            b.attributes.json = attrs;
        }
        JsonObject2 p = json.optObject("place");
        if (p != null) {
            b.place.name = p.optString("name", "");
            b.place.number = p.optString("number", "");
        }
        return b;
    }
}
