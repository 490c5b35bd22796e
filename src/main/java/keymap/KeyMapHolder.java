package keymap;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.EnumMap;

/**
 * The company's "key_map" as read from JSON: an action name and its key codes per entry; unknown
 * action names are skipped.
 */
public class KeyMapHolder {
    private final EnumMap<KeyAction, int[]> keys = new EnumMap<>(KeyAction.class);

    @JsonAnySetter
    public void set(String action, int[] keyCodes) {
        for (KeyAction a : KeyAction.values()) {
            if (a.name().equals(action)) {
                keys.put(a, keyCodes);
            }
        }
    }

    public KeyMap getKeyMap() {
        return new KeyMap(keys);
    }
}
