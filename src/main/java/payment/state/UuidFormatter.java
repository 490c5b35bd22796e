/*
 * Appends a UUID's text and a separator to the caller's builder in place and returns the builder's
 * whole contents, including any earlier text.
 */
package payment.state;

import java.util.UUID;

public final class UuidFormatter {
    public static String appendUuid(StringBuilder sb, UUID uuid, char separator) {
        sb.append(uuid);
        sb.append(separator);
        return sb.toString();
    }
}
