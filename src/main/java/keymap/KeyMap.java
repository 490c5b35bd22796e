package keymap;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Which actions each key code triggers.
 */
public class KeyMap {
    private final EnumMap<KeyAction, int[]> keys = new EnumMap<>(KeyAction.class);

    public KeyMap() {
    }

    public KeyMap(Map<KeyAction, int[]> keys) {
        this.keys.putAll(keys);
    }

    public List<KeyAction> getActions(int keyCode, KeyEvent event) {
        ArrayList<KeyAction> actions = new ArrayList<>();
        for (Map.Entry<KeyAction, int[]> entry : keys.entrySet()) {
            for (int key : entry.getValue()) {
                if (key == keyCode) {
                    actions.add(entry.getKey());
                    break;
                }
            }
        }
        return actions;
    }
}
