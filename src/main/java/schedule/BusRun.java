package schedule;

import java.util.ArrayList;
import java.util.List;

import bus.BusLineDetails;
import bus.RunStop;

/**
 * One stop of a bus run as the driver works it: the call (sequence, time), the bookings boarding
 * and alighting there with their counts, and, once the line is known, the stop's schedule and
 * texts (number, name) and its clock time.
 */
public class BusRun {
    /** The stop's texts: number (primary) and name (secondary). */
    public static class Content {
        public String primary = "";
        public String secondary = "";
    }

    /** The stop as the job names it (code and name). */
    public static class JobInfo {
        public String stopCode = "";
        public String stopName = "";
    }

    public RunStop stop = new RunStop();
    public List<Long> inBookingIds = new ArrayList<>();
    public List<Long> outBookingIds = new ArrayList<>();
    public int inCount;
    public int outCount;
    public JobInfo jobInfo;
    public Content content;
    public BusLineDetails.Stop schedule = new BusLineDetails.Stop();
    public String clock = "";
}
