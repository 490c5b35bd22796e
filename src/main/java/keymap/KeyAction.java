package keymap;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * What a hardware key (a Bluetooth remote's button) can do, with the keys it has when the
 * company's "key_map" names none.
 */
public enum KeyAction {
    ACCEPT(KeyEvent.KEYCODE_MEDIA_PLAY),
    DECLINE(KeyEvent.KEYCODE_MEDIA_STOP),
    ALARM(),
    TAB_BACK(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
    TAB_FORWARD(KeyEvent.KEYCODE_MEDIA_NEXT);

    private final Integer[] defaultKeys;

    KeyAction(Integer... defaultKeys) {
        this.defaultKeys = defaultKeys;
    }

    public Collection<Integer> getDefaultKeys() {
        return defaultKeys.length == 0 ? Collections.<Integer>emptyList() : Arrays.asList(defaultKeys);
    }
}
