/*
 * Stores JSON events grouped by tag. The factory always backs the store with a FileEventStore
 * rooted at an events folder under the app's files directory.
 */
package analytics.dispatch;

import android.content.Context;

import java.io.File;
import java.util.List;

import json.JsonObject2;

public interface EventStore {
    Factory FACTORY = Factory.INSTANCE;

    boolean save(String tag, JsonObject2 event, int limit);

    kotlin.Pair<String, List<JsonObject2>> load(String tag);

    void remove(String tag);

    final class Factory  {
        static final Factory INSTANCE = new Factory();

        public final EventStore create(Context context) {
            return new FileEventStore(new File(context.getFilesDir(), "/events"));
        }

        private Factory() {
        }
    }
}
