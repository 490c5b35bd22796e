package dispatch;

import java.util.HashMap;
import java.util.Iterator;

import json.JsonObject2;

/**
 * The company's drivers' states ("dstates": user id to state code).
 */
public class DriverStateList {
    private final HashMap<Integer, Integer> states = new HashMap<>();

    public synchronized void update(JsonObject2 json) {
        if (json == null) {
            return;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                states.put(Integer.parseInt(key), json.optInt(key, 0));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public synchronized int getState(int userId) {
        Integer state = states.get(userId);
        return state != null ? state : 0;
    }
}
