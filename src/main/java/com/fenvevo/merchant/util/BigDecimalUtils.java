package com.fenvevo.merchant.util;

import java.math.BigDecimal;

/** Amount comparisons that ignore scale (1.0 equals 1.00). */
public final class BigDecimalUtils {
    private BigDecimalUtils() {
    }

    public static boolean equals(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.compareTo(b) == 0;
    }
}
