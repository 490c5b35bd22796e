package com.fenvevo.merchant.util;

/** String helpers of the merchant library. */
public final class StringUtils {
    private StringUtils() {
    }

    /** [value] unless it is null or empty, else [alternative]. */
    public static String getAltString(String value, String alternative) {
        return value == null || value.isEmpty() ? alternative : value;
    }
}
