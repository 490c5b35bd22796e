package encoding;

/**
 * Writes integers in the encoded-polyline form: five bits per character, offset by 63, with a
 * continuation bit; signed values are zig-zag folded first.
 */
public class PolylineEncoder {
    public static void encodeSigned(int value, StringBuffer out) {
        encodeUnsigned(value < 0 ? ~(value << 1) : value << 1, out);
    }

    public static void encodeUnsigned(int value, StringBuffer out) {
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>>= 5;
        }
        out.append((char) (value + 63));
    }
}
