package analytics.dispatch;

import android.content.Context;

import app.logging.Logger2;
import json.JsonObject2;

/**
 * Keeps each tracked event in the event store under its adapter's tag, then asks the scheduler
 * to upload.
 */
public interface EventRecorder {
    Factory FACTORY = Factory.INSTANCE;

    /**
     * At most this many events wait per tag; the oldest are dropped first.
     */
    int STORE_LIMIT = 1000;

    void record(String tag, JsonObject2 event, Scheduler scheduler);

    final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final EventRecorder create(Context context, boolean debug) {
            EventStore store = EventStore.FACTORY.create(context);
            return (tag, event, scheduler) -> {
                if (debug) {
                    Logger2.Companion.create("Analytics").debug("Recording " + tag + ": " + event, null);
                }
                store.save(tag, event, STORE_LIMIT);
                scheduler.schedule();
            };
        }
    }
}
