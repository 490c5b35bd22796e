package bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

/** A line's timetable: for each run, the time (ms of the day) at each stop in order. */
public class Timetable {
    public static class RunTimes {
        public List<Long> times = new ArrayList<>();
    }

    public int lineId;
    private final HashMap<Integer, RunTimes> runs = new HashMap<>();

    public void parse(JsonObject2 json) throws JsonException {
        lineId = json.getInt("line_id");
        JsonArray2 list = json.optArray("runs");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JsonObject2 run = list.getObject(i);
                RunTimes times = new RunTimes();
                JsonArray2 t = run.optArray("times");
                for (int j = 0; t != null && j < t.length(); j++) {
                    times.times.add(t.getLong(j));
                }
                runs.put(run.getInt("run_id"), times);
            }
        }
    }

    public RunTimes getRunTimes(int runId) {
        return runs.get(runId);
    }
}
