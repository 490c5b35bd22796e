package bus;

import json.JsonObject2;

/** A run's call at a stop: run, its number on the line, the timetable, the stop's sequence and time (ms into the run). */
public class RunStop {
    public int runId;
    public int runNumber;
    public int timetableId;
    public int sequence;
    public long time;

    public static RunStop from(JsonObject2 json) {
        RunStop s = new RunStop();
        s.runId = json.optInt("run_id", 0);
        s.runNumber = json.optInt("run_number", 0);
        s.timetableId = json.optInt("timetable_id", 0);
        s.sequence = json.optInt("seq", 0);
        s.time = json.optLong("time", 0);
        return s;
    }
}
