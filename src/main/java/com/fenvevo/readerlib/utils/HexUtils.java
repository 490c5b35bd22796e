package com.fenvevo.readerlib.utils;

/** Bytes as hex text for logs. */
public final class HexUtils {
    private HexUtils() {
    }

    /** E.g. {0x90, 0x00} gives "9000", or "90 00" with [spaced]. */
    public static String bsToString(byte[] bytes, boolean spaced) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            if (spaced && out.length() > 0) {
                out.append(' ');
            }
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    /** As bsToString, with "null" for no bytes. */
    public static String nullSafeBsToString(byte[] bytes, boolean spaced) {
        return bytes == null ? "null" : bsToString(bytes, spaced);
    }
}
