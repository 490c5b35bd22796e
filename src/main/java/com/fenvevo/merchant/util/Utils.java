package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;

/** Small helpers of the merchant library. */
public final class Utils {
    private Utils() {
    }

    public static String getString(int resId) {
        return CoreState.Instance().getContext().getString(resId);
    }

    /** The number in [value], or 0 when it holds none. */
    public static int asInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
