/*
 * Decodes a hex substring into bytes, turning each pair of characters from offset onward into one
 * byte with the high digit first. An odd character count or a non-hex character is reported as
 * IOException. decodeHexWithDefaults fills in offset and length from a bit mask, then calls the
 * same parser.
 */
package card.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.IntIterator;

public final class HexCodec {
    public static final byte[] decodeHex(String command, int offset, int length) throws IOException {
        return parseHex(command, offset, length);
    }

    private static final byte[] parseHex(String command, int offset, int length) throws IOException {
        // Checked before any character is read, so "abc" fails even though every character is
        // valid hex.
        if (length % 2 != 0) {
            throw new IOException("Wrong amount of chars in command [" + command + ']');
        }
        try {
            int byteCount = length / 2;
            int index = 0;
            Iterable range = kotlin.ranges.RangesKt.until(0, byteCount);
            // Decoded values are collected as Integers first and copied into the result array
            // afterwards.
            ArrayList values = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator iterator = range.iterator();

            while (iterator.hasNext()) {
                int charIndex = ((IntIterator) iterator).nextInt() * 2 + offset;
                // Example: "1aFf" at offset 0 gives 1*16+10 = 26 and 15*16+15 = 255.
                values.add(hexValue(command.charAt(charIndex)) * 16 + hexValue(command.charAt(charIndex + 1)));
            }

            byte[] result = new byte[length / 2];
            for (Object value : values) {
                int next = index + 1;
                // index counts up from 0, so this fires only if the count overflows int.
                if (index < 0) {
                    kotlin.collections.CollectionsKt.throwIndexOverflow();
                }

                // The byte cast keeps the low eight bits, so 255 is stored as -1.
                result[index] = (byte) ((Number) value).intValue();
                index = next;
            }

            return result;
        } catch (NumberFormatException e) {
            throw new IOException("Command [" + command + "] contains invalid character", e);
        }
    }

    // Default-argument bridge: bit 2 defaults the offset to 0, bit 4 the length to the whole string
    public static byte[] decodeHexWithDefaults(String command, int offset, int length, int mask, Object marker) throws IOException {
        if ((mask & 2) != 0) {
            offset = 0;
        }

        if ((mask & 4) != 0) {
            length = command.length();
        }
        return parseHex(command, offset, length);
    }

    private static final int hexValue(char c) throws NumberFormatException {
        // The base values are the ASCII codes of '0', 'A' and 'a', so 'c' yields 99 - 97 + 10 =
        // 12.
        char digit = c;
        byte base = 48;
        if ('0' <= digit && '9' >= digit) {
            return c - base;
        } else {
            base = 65;
            if ('A' <= digit && 'F' >= digit) {
                return c - base + 10;
            } else {
                base = 97;
                if ('a' <= digit && 'f' >= digit) {
                    return c - base + 10;
                } else {
                    throw new NumberFormatException("Character " + c + " is not a HEX digit");
                }
            }
        }
    }
}
