package actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyridor.common.obnedex.executor.ActionExecutor;

import json.JsonException;
import json.JsonObject2;

/**
 * Builds the executors of the configured action types. Type "intent": the action's data holds an
 * intent "action", a "uri" in which "{data}" is replaced by the event's data, and an optional
 * "package"; the event's data also goes along as the extra "data".
 */
public class ActionFactory {
    private final Context context;

    public ActionFactory(Context context) {
        this.context = context;
    }

    public ActionExecutor create(String type, String data) {
        if (!"intent".equals(type) || data == null) {
            return null;
        }
        final JsonObject2 settings;
        try {
            settings = new JsonObject2(data);
        } catch (JsonException e) {
            return null;
        }
        return (event, eventData, handler) -> {
            Intent intent = new Intent(settings.optString("action", Intent.ACTION_VIEW));
            String uri = settings.optString("uri", "");
            if (!uri.isEmpty()) {
                intent.setData(Uri.parse(uri.replace("{data}", Uri.encode(eventData))));
            }
            String target = settings.optString("package", "");
            if (!target.isEmpty()) {
                intent.setPackage(target);
            }
            intent.putExtra("event", event).putExtra("data", eventData).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                handler.onDone(event, eventData, true, null);
                return true;
            } catch (ActivityNotFoundException e) {
                handler.onFailure(e);
                return false;
            }
        };
    }
}
