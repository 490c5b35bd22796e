package model;

import com.cyridor.common.data.workshift.DriverShift;

import java.util.ArrayList;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

/**
 * The vehicle's queue as the server's "jlist" gives it: the shift type, whether the vehicle is
 * available, and the entries in order, the first being what the driver works on now:
 * {"shift_type":1,"active":1,"entries":[{"type":1,"job_id":7},{"type":2,"state":1,"time":0,"duration":600},{"type":3}]}.
 */
public class JobQueue {
    public static class Entry {
        public int type;
    }

    public static class QueueItem extends Entry {
    }

    public static class QueueEntry extends QueueItem {
        public int id;
    }

    /** Type 1: a job. */
    public static class JobItem extends QueueEntry {
        public long jobId;
    }

    public static class JobEntry extends JobItem {
    }


    /** A state the vehicle is put in; code 1 is away. */
    public static class PendingEntry extends QueueEntry {
        public int code;
    }

    /** Type 2: the driver is away: from time (ms) for duration (s), back at until (ms). */
    public static class AwayEntry extends PendingEntry {
        public long until;
        /** 1 while the driver is away (0 once back). */
        public int state;
        public long time;
        public int duration;

        public AwayEntry() {
        }

        public AwayEntry(int id, int type, long time, int duration) {
            this.id = id;
            this.type = type;
            this.time = time;
            this.duration = duration;
            this.until = time + duration * 1000L;
        }
    }

    /** Type 3: a bus run the vehicle drives (busy), by its run id. */
    public static class BusJob extends AwayEntry {
        public int runId;
    }

    public static class QueueEvent {
    }

    public static class JobSelectedEvent extends QueueEvent {
        public final long jobId;

        public JobSelectedEvent(long jobId) {
            this.jobId = jobId;
        }
    }

    public int shiftType;
    public boolean active;
    public final DriverShift shift;
    public final ArrayList<QueueEntry> entries = new ArrayList<>();
    public final ArrayList<QueueEntry> items = entries;

    public JobQueue(int shiftType, int active, DriverShift shift) {
        this.shiftType = shiftType;
        this.active = active != 0;
        this.shift = shift;
    }

    public void load(JsonObject2 json) throws JsonException {
        shiftType = json.optInt("shift_type", 0);
        active = json.optInt("active", 1) != 0;
        entries.clear();
        JsonArray2 list = json.optArray("entries");
        for (int i = 0; list != null && i < list.length(); i++) {
            JsonObject2 e = list.optJsonObject(i);
            if (e == null) continue;
            QueueEntry entry;
            switch (e.optInt("type", 0)) {
                case 1: {
                    JobEntry job = new JobEntry();
                    job.jobId = e.optLong("job_id", 0);
                    entry = job;
                    break;
                }
                case 2:
                case 3: {
                    AwayEntry away = e.optInt("type") == 3 ? new BusJob() : new AwayEntry();
                    away.id = e.optInt("id", 0);
                    away.code = away.state = e.optInt("state", 1);
                    away.time = e.optLong("time", 0);
                    away.duration = e.optInt("duration", 0);
                    away.until = e.optLong("until", away.time + away.duration * 1000L);
                    if (away instanceof BusJob) ((BusJob) away).runId = e.optInt("run_id", 0);
                    entry = away;
                    break;
                }
                default:
                    continue;
            }
            entry.type = e.optInt("type", 0);
            entries.add(entry);
        }
    }

    /** The ids of the queue's jobs. */
    public ArrayList<Long> getJobIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (QueueEntry entry : entries) {
            if (entry instanceof JobItem) {
                ids.add(((JobItem) entry).jobId);
            }
        }
        return ids;
    }
}
