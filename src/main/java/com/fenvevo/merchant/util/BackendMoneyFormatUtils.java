package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/** Amounts as the backend writes them: a dot, two decimals ("12.50"), or up to eight for net prices. */
public final class BackendMoneyFormatUtils {
    private BackendMoneyFormatUtils() {
    }

    public static NumberFormat getStandardNF() {
        DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /** The amount in a backend string; zero for an empty or malformed one. */
    public static BigDecimal asBigDecimal(String amount) {
        try {
            return new BigDecimal(amount.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    public static String formatAmountToHighPrecision(BigDecimal amount) {
        return amount.setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
