package dispatch;

import java.util.HashMap;

import json.JsonArray2;
import json.JsonObject2;

/**
 * The company's vehicles as a dispatcher sees them: their infos ("vinfos"), states ("vstates":
 * [vehicle id, state]) and queue lengths ("qs": [vehicle id, jobs]).
 */
public class VehicleStates {
    private final HashMap<Integer, JsonObject2> infos = new HashMap<>();
    private final HashMap<Integer, Integer> states = new HashMap<>();
    private final HashMap<Integer, Integer> queues = new HashMap<>();

    public synchronized void updateInfos(JsonArray2 list) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JsonObject2 info = list.optJsonObject(i);
            if (info != null) {
                infos.put(info.optInt("id", 0), info);
            }
        }
    }

    public synchronized void updateStates(JsonArray2 list) {
        put(states, list);
    }

    public synchronized void updateQueues(JsonArray2 list) {
        put(queues, list);
    }

    private static void put(HashMap<Integer, Integer> into, JsonArray2 list) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JsonArray2 row = list.optJsonArray(i);
            if (row != null && row.length() >= 2) {
                into.put(row.optInt(0), row.optInt(1));
            }
        }
    }

    public synchronized int getState(int vehicleId) {
        Integer state = states.get(vehicleId);
        return state != null ? state : 0;
    }
}
