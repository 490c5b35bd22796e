package prefs;

import java.util.Locale;

/**
 * Keys of the main preferences that code reads without a Context (the same text as the
 * pref_main_key_* strings).
 */
public class PreferenceKeys {
    public enum MainKey {
        PREF_MAIN_KEY_UNITS;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
