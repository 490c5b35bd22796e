package bus;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray2;
import json.JsonObject2;

/** A bus line with its stops in order: each stop's index, scheduled time (s into the run), number and name. */
public class BusLineDetails {
    public static class Stop {
        public int id;
        public int index;
        public int time;
        public String primary = "";
        public String secondary = "";
    }

    public int id;
    public String name = "";
    public List<Stop> stops = new ArrayList<>();

    public BusLineDetails(JsonObject2 json) {
        id = json.optInt("id", 0);
        name = json.optString("name", "");
        JsonArray2 list = json.optArray("stops");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JsonObject2 s = list.optJsonObject(i);
                if (s == null) continue;
                Stop stop = new Stop();
                stop.id = s.optInt("id", 0);
                stop.index = s.optInt("index", i);
                stop.time = s.optInt("time", 0);
                stop.primary = s.optString("number", "");
                stop.secondary = s.optString("name", "");
                stops.add(stop);
            }
        }
    }

    public Stop findStop(int index) {
        for (Stop stop : stops) {
            if (stop.index == index) return stop;
        }
        return null;
    }
}
