package app.strings;

import app.protocol.Keyed;

/**
 * Splitting and joining the space-separated tokens of meter lines; keyed values join as their
 * wire names.
 */
public final class Strings {
    private Strings() {
    }

    public static String[] split(String line) {
        String trimmed = line.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    public static String join(Object... values) {
        StringBuilder out = new StringBuilder();
        for (Object value : values) {
            if (out.length() > 0) out.append(' ');
            out.append(value instanceof Keyed ? ((Keyed) value).wireName() : String.valueOf(value));
        }
        return out.toString();
    }

    public static String joinStrings(String... values) {
        return join((Object[]) values);
    }

    public static String joinText(String... values) {
        return join((Object[]) values);
    }
}
