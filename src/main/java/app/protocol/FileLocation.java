package app.protocol;

import android.util.Pair;

/**
 * Storage of the meter that a file path lives in; on the wire a path reads "FLASH:name".
 */
public enum FileLocation implements Keyed {
    FLASH, CARD;

    /** The location and path that a path token names, or null when it names none. */
    public static Pair<FileLocation, String> parsePath(String token) {
        int colon = token.indexOf(':');
        if (colon < 0) return null;
        FileLocation location = Lookup.find(FileLocation.class, token.substring(0, colon));
        return location == null ? null : new Pair<>(location, token.substring(colon + 1));
    }

    public String formatPath(String path) {
        return wireName() + ":" + path;
    }
}
