/*
 * Immutable event that pairs a ReportState source with a timestamp, a duration and an extras value
 * of type Event; this class fixes no units for the two numbers.
 */
package analytics.dispatch;

public final class TimedEvent implements EventTracker2.Event {
    private final ReportState source;
    private final long timestamp;
    private final long duration;
    private final Event extras;

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final Event getExtras() {
        return this.extras;
    }

    public final ReportState getSource() {
        return this.source;
    }

    public TimedEvent(ReportState source, long timestamp, long duration, Event extras) {
        super();
        this.source = source;
        this.timestamp = timestamp;
        this.duration = duration;
        this.extras = extras;
    }
}
