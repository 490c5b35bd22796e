package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/** Amounts as the user reads them, in the device's locale. */
public final class LocalMoneyFormatUtils {
    private LocalMoneyFormatUtils() {
    }

    public static String formatAmount(BigDecimal amount, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(amount);
    }
}
