/*
 * Chooses the ReaderAction for a transaction from its tipping settings and an optional timestamp
 * value. With no tipping settings, the transaction is kept as is. A missing timestamp, or a
 * Skipped validation, replaces it with a copy whose status is Failed(0). Otherwise the validator's
 * result selects a too-low, too-high or updated action, using two values derived from the tipping
 * style.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.PaymentTransaction;
import gratuity.AmountTiming;
import gratuity.TransactionValidator;
import tipping.PaymentConfig;

public final class TransactionStepper implements ReaderCommandFactory {

    private final TransactionValidator validator;

    public TransactionStepper(TransactionValidator validator) {
        this.validator = validator;
    }

    @Override
    public ReaderAction createAction(PaymentTransaction transaction, Long timestamp) {
        long initialTimestamp;
        long requestTimeout;
        PaymentConfig.TippingSettings tippingSettings = transaction.getAmount2().getTippingSettings();
        if (tippingSettings == null) {
            // Single wraps the transaction unchanged, even when a timestamp was given.
            return new ReaderAction.Single(transaction);
        } else if (timestamp == null) {
            // With tipping settings but no timestamp, the copy keeps the amount and gets status
            // Failed(0).
            return new ReaderAction.Replace(transaction.withTimestampAndSource(transaction.getAmount(), new ReaderStatus.Failed(0L)), transaction);
        } else {
            AmountTiming style = tippingSettings.getStyle();
            // With amount 1000 and timestamp 150, TotalAmountGratuity gives initialTimestamp 150
            // and requestTimeout -850. CustomTipSelection and PercentageGratuity give 1150 and
            // 150.
            if (style instanceof AmountTiming.TotalAmountGratuity) {
                initialTimestamp = timestamp.longValue();
            } else if (style instanceof AmountTiming.CustomTipSelection) {
                initialTimestamp = transaction.getAmount() + timestamp.longValue();
            } else if (style instanceof AmountTiming.PercentageGratuity) {
                initialTimestamp = transaction.getAmount() + timestamp.longValue();
            } else {
                // Any other AmountTiming subtype throws.
                throw new kotlin.NoWhenBranchMatchedException();
            }
            AmountTiming style2 = tippingSettings.getStyle();
            if (style2 instanceof AmountTiming.TotalAmountGratuity) {
                requestTimeout = timestamp.longValue() - transaction.getAmount();
            } else if (style2 instanceof AmountTiming.CustomTipSelection) {
                requestTimeout = timestamp.longValue();
            } else if (style2 instanceof AmountTiming.PercentageGratuity) {
                requestTimeout = timestamp.longValue();
            } else {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            TransactionValidator.ValidationResult validate = this.validator.validate(tippingSettings.getStyle(), timestamp.longValue(), transaction.getAmount(), tippingSettings.getVersion());
            // A null validation result falls back to leaving the transaction unchanged.
            if (validate == null) {
                return new ReaderAction.Single(transaction);
            }
            switch (validate) {
                case Skipped:
                    // Skipped ignores both derived values and gives the same Replace as a missing
                    // timestamp.
                    return new ReaderAction.Replace(transaction.withTimestampAndSource(transaction.getAmount(), new ReaderStatus.Failed(0L)), transaction);
                case TooLow:
                    // TooLow and TooHigh carry initialTimestamp with the original transaction,
                    // which is not modified.
                    return new ReaderAction.AmountTooLow(initialTimestamp, transaction);
                case TooHigh:
                    return new ReaderAction.AmountTooHigh(initialTimestamp, transaction);
                case Valid:
                    // Only a Valid result uses both derived values: initialTimestamp becomes the
                    // new timestamp and requestTimeout goes into the Failed status.
                    return new ReaderAction.Updated(transaction.withTimestampAndSource(initialTimestamp, new ReaderStatus.Failed(requestTimeout)), transaction);
                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }
        }
    }
}
