/*
 * Routes each tracked event to the first adapter, in the supplied set's iteration order, that
 * turns it into JSON. That JSON, the adapter's tag and the scheduler are then passed to the
 * recorder.
 */
package analytics.dispatch;

import java.util.Iterator;
import java.util.Set;

import json.JsonObject2;

public final class DefaultEventTracker implements EventTracker2 {
    private final EventRecorder eventRecorder;
    private final Scheduler scheduler;
    private final Set<EventTracker2.EventAdapter> adapters;

    @SuppressWarnings("unchecked")
    public DefaultEventTracker(EventRecorder eventRecorder, Scheduler scheduler, Set<? extends EventTracker2.EventAdapter> adapters) {
        this.eventRecorder = eventRecorder;
        this.scheduler = scheduler;
        this.adapters = (Set<EventTracker2.EventAdapter>) adapters;
    }

    @Override
    public void track(EventTracker2.Event event) {
        Iterator<EventTracker2.EventAdapter> adapterIterator = adapters.iterator();

        EventTracker2.EventAdapter adapter;
        JsonObject2 json;

        // the first adapter that produces a payload handles the event
        do {
            if (!adapterIterator.hasNext()) {
                // Reached when the set is empty or every adapter returned null; the event is not
                // recorded.
                throw new AssertionError("No adapter for event " + event);
            }

            adapter = adapterIterator.next();
            json = adapter.adapt(event);
        } while (json == null);

        // Adapters after the one that matched are never asked, and only its tag is recorded.
        eventRecorder.record(adapter.getTag(), json, scheduler);
    }
}
