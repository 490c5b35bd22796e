/*
 * Defines the tracking contract, a marker Event type, and the adapters that turn events into
 * tagged JSON. The Builder collects adapters and upload settings; build then creates a recorder
 * and a scheduler from the context and wires them into a DefaultEventTracker.
 */
package analytics.dispatch;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import json.JsonObject2;

public interface EventTracker2 {

    void track(EventTracker2.Event event);

    interface EventAdapter {
        String getTag();

        JsonObject2 adapt(EventTracker2.Event event);
    }

    interface Event { }

    final class Builder {
        private Set<EventAdapter> adapters;
        private long interval;
        private TimeUnit unit;
        private boolean periodicEnabled;
        private final Context context;
        private final boolean debug;

        public Builder(Context context, boolean debug) {
            this.context = context;
            this.debug = debug;
            // An insertion-ordered set keeps adapters in the order they were added, and that order
            // decides which adapter wins in DefaultEventTracker. Adding the same adapter twice has
            // no effect.
            adapters = new LinkedHashSet<>();
            // Default upload period is 30 minutes unless setInterval changes it; an interval of 0
            // switches the Scheduler factory to its lazy starter.
            interval = 30L;
            unit = TimeUnit.MINUTES;
            periodicEnabled = true;
        }

        public final Builder setInterval(long interval, TimeUnit unit) {
            this.interval = interval;
            this.unit = unit;
            return this;
        }

        public final Builder addAdapter(EventTracker2.EventAdapter adapter) {
            adapters.add(adapter);
            return this;
        }

        public final Builder disablePeriodicUpload() {
            periodicEnabled = false;
            return this;
        }

        public final EventTracker2 build() {
            EventRecorder eventRecorder = EventRecorder.FACTORY.create(context, debug);
            // By position, periodicEnabled fills the factory's requireNetwork parameter and debug
            // fills requireCharging.
            Scheduler scheduler = Scheduler.FACTORY.create(context, interval, unit, periodicEnabled,
                    debug);
            return new DefaultEventTracker(eventRecorder, scheduler, adapters);
        }
    }
}
