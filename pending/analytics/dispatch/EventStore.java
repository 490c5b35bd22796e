package analytics.dispatch;

import android.content.Context;

import java.io.File;
import java.util.List;

import app.sdk.info.BluetoothConfig;
import json.JsonObject2;

public interface EventStore {
    Factory FACTORY = Factory.INSTANCE;

    boolean save(String tag, JsonObject2 event, int limit);

    jl.s_2<String, List<JsonObject2>> load(String tag);

    void remove(String tag);

    final class Factory  {
        static final Factory INSTANCE = new Factory();

        public final EventStore create(Context context) {
            // Despite the leading slash, "/events" resolves to a child of getFilesDir().
            return new BusService(new File(context.getFilesDir(), "/events"),
                    BluetoothConfig.INSTANCE.getDefaults());
        }

        private Factory() {
        }
    }
}
