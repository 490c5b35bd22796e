package bus;

import json.JsonObject2;

/** Where bookings board a bus run: line, stop (and its place in the run), run, and seats taken. */
public class BookingLocation {
    public int lineId;
    public int stopId;
    public int stopSeq;
    public int runNumber;
    public int total;
    public int maxTotal;

    public static BookingLocation from(JsonObject2 json) {
        BookingLocation l = new BookingLocation();
        l.lineId = json.optInt("line_id", 0);
        l.stopId = json.optInt("stop_id", 0);
        l.stopSeq = json.optInt("stop_seq", 0);
        l.runNumber = json.optInt("run_number", 0);
        l.total = json.optInt("total", 0);
        l.maxTotal = json.optInt("max_total", 0);
        return l;
    }
}
