/*
 * Formats a currency amount, either as text or as parts, with an AmountFormatter built for the
 * currency and the device's default locale.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import java.util.Currency;
import java.util.Locale;

import amountformat.AmountFormatter;
import amount.OttoAmount;

public final class CurrencyFormatKt {
    public static final CharSequence formatAmount(
            Currency currency,
            long amount
    ) {
        return createFormatter(currency, amount).format(amount);
    }

    public static final OttoAmount formatAmountParts(
            Currency currency,
            long amount
    ) {
        return createFormatter(currency, amount).formatParts(amount);
    }

    private static final AmountFormatter createFormatter(
            Currency currency,
            long amount
    ) {
        // A new formatter is built on each call, with the default locale read at that moment, so a
        // locale change applies to the next call.
        return new AmountFormatter.Builder().currency(currency).locale(Locale.getDefault()).build();
    }
}
