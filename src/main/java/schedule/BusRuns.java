package schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bus.BookingLocation;
import bus.RunStop;
import json.JsonArray2;
import json.JsonObject2;

/**
 * Today's bus runs by line: for each line, its runs' calls (by run id) and the booking locations;
 * selectedId is the run the driver drives.
 */
public class BusRuns {
    public static class RunEntry {
        public int lineId;
        public Map<Integer, RunStop> runStops = new HashMap<>();
        public ArrayList<BookingLocation> bookings = new ArrayList<>();
    }

    public List<RunEntry> entries = new ArrayList<>();
    public int selectedId;

    public BusRuns(JsonObject2 response) {
        selectedId = response.optInt("selected", 0);
        JsonArray2 lines = response.optArray("runs");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JsonObject2 line = lines.optJsonObject(i);
            if (line == null) continue;
            RunEntry entry = new RunEntry();
            entry.lineId = line.optInt("line_id", 0);
            JsonArray2 stops = line.optArray("stops");
            for (int j = 0; stops != null && j < stops.length(); j++) {
                RunStop stop = RunStop.from(stops.optJsonObject(j));
                entry.runStops.put(stop.runId, stop);
            }
            JsonArray2 bookings = line.optArray("bookings");
            for (int j = 0; bookings != null && j < bookings.length(); j++) {
                entry.bookings.add(BookingLocation.from(bookings.optJsonObject(j)));
            }
            entries.add(entry);
        }
    }

    public RunEntry findEntry(int lineId) {
        for (RunEntry entry : entries) {
            if (entry.lineId == lineId) return entry;
        }
        return null;
    }
}
