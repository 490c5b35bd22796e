/*
 * Defines the card actions the card reader UI accepts: payments carry an amount, a gratuity mode,
 * a manual flag and a transaction reference, and refunds also name the payment they refund, with
 * static validators that return unboxed Kotlin Result values.
 */
package com.torlatro.sdk.feature.cardreader.ui;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.features.Action;
import com.torlatro.sdk.features.Refund;

import kotlin.Unit;
import kotlin.Result;
import kotlin.ResultKt;

import app.cardpayment.GratuityMode;

public interface CardAction extends Action {
    public interface CardPayment extends CardAction, com.torlatro.sdk.features.Payment {
        long amount();
        GratuityMode gratuityMode();
        boolean isManual();
        TransactionReference transactionReference();
    }

    public interface CardRefund extends CardAction, Refund {
        long amount();
        String paymentReferenceId();
        TransactionReference transactionReference();

        final class RefundValidator {
            // Unboxed Result (as Action.validate returns it): a failure when no payment reference id is set, Unit otherwise
            public static Object validate(final CardRefund refund) {
                // A null id is the only failing case, so an empty string id passes.
                return refund.paymentReferenceId() == null ? ResultKt.createFailure(new IllegalArgumentException("paymentReferenceId must be set")) : Unit.INSTANCE;
            }
        }
    }

    final class ActionValidator {

        public static Object validate(final CardAction action) {
            // Delegates to the Action interface's default validation, so no card-specific check
            // runs here.
            return Action.DefaultImpls.validate_d1pmJ48(action);
        }
    }
}
