package schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.jobs.BusService;
import bus.Booking;
import bus.BookingLocation;
import bus.BusLineDetails;
import bus.RunStop;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

/**
 * The bookings of one bus run as the server last sent them ("ts"): the run's stops in order with
 * who boards and alights there, the bookings by id, and where the run starts (line, stop).
 */
public class BusBookings {
    public final int runId;
    public long timestamp;
    public List<BusRun> runs = new ArrayList<>();
    public Map<Long, Booking> bookingsById = new HashMap<>();
    public BookingLocation pickup;

    public BusBookings(int runId) {
        this.runId = runId;
    }

    public void parse(JsonObject2 response) throws JsonException {
        timestamp = response.optLong("ts", System.currentTimeMillis());
        JsonObject2 location = response.optObject("location");
        pickup = location != null ? BookingLocation.from(location) : pickup;
        bookingsById.clear();
        JsonArray2 bookings = response.optArray("bookings");
        for (int i = 0; bookings != null && i < bookings.length(); i++) {
            Booking b = Booking.from(bookings.getObject(i));
            bookingsById.put(b.id, b);
        }
        runs = new ArrayList<>();
        JsonArray2 stops = response.optArray("stops");
        for (int i = 0; stops != null && i < stops.length(); i++) {
            JsonObject2 s = stops.getObject(i);
            BusRun run = new BusRun();
            run.stop = RunStop.from(s);
            run.inBookingIds = ids(s.optArray("in"));
            run.outBookingIds = ids(s.optArray("out"));
            run.inCount = count(run.inBookingIds);
            run.outCount = count(run.outBookingIds);
            runs.add(run);
        }
    }

    private static List<Long> ids(JsonArray2 array) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    private int count(List<Long> ids) {
        int n = 0;
        for (Long id : ids) {
            Booking b = bookingsById.get(id);
            n += b != null ? b.count : 0;
        }
        return n;
    }

    /** Names each stop of the run from the line's stops (by sequence). */
    public void applyLineDetails(BusLineDetails line) {
        for (BusRun run : runs) {
            BusLineDetails.Stop stop = line.findStop(run.stop.sequence);
            if (stop != null) {
                run.schedule = stop;
                run.content = new BusRun.Content();
                run.content.primary = stop.primary;
                run.content.secondary = stop.secondary;
                run.jobInfo = new BusRun.JobInfo();
                run.jobInfo.stopCode = stop.primary;
                run.jobInfo.stopName = stop.secondary;
            }
        }
    }

    /** Sets each stop's clock time: the call's time (ms after the bookings were sent) on the service's clock. */
    public void applyService(BusService service) {
        for (BusRun run : runs) {
            run.clock = service.clockAt(timestamp + run.stop.time);
        }
    }
}
