package analytics.dispatch;

/**
 * This is an immutable event. The source and extras are held as passed, not copied.
 */
public final class TimedEvent implements EventTracker2.Event {
    private final ScopeSet source;
    private final long timestamp;
    private final long duration;
    private final EventExtras extras;

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final EventExtras getExtras() {
        return this.extras;
    }

    public final ScopeSet getSource() {
        return this.source;
    }

    public TimedEvent(ScopeSet source, long timestamp, long duration, EventExtras extras) {
        super();
        this.source = source;
        this.timestamp = timestamp;
        this.duration = duration;
        this.extras = extras;
    }
}
