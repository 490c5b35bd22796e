/*
 * Declares the read-only views of each phase of a card payment on a reader, with no behaviour of
 * its own. Each nested phase except ConnectedState is a PaymentState, so it is a ReaderState.Ready
 * and a PaymentStep and exposes its PaymentTransaction. Sub-interfaces add only the data available
 * in that phase, such as the request, the payment context, an error or the selectable options.
 * ReaderRegistry2 tells Configured, Awaiting and Errored apart with instanceof to time each
 * transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.InstallmentOption;
import app.cardpayment.Label;
import app.cardpayment.PaymentContext;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.TransactionRequest;
import gratuity.AmountTiming;
import java.util.List;
import app.cardpayment.AccessibilityMode;
import card.reader.CardReaderInfo;
import card.reader.ContrastOption;
import card.reader.ReaderSession;
import card.reader.ReaderState;
import payment.state.ReaderStateMachine.PaymentStep;

public interface PaymentState extends ReaderState.Ready, PaymentStep {

    /** A transaction to reverse at the backend (DatecsReaderBackend's datecs/abort). */
    public interface Aborted extends PaymentState {
        /** Null when the payment was aborted before it had an authorization context. */
        PaymentContext getTransactionConfig();

        Reason getReason();

        /** Why the transaction is reversed: the backend's REVERSAL_REASON code. */
        interface Reason {
            String getCode();
        }
    }

    public interface AccessibilitySelection extends PaymentState {
        AccessibilityMode getAccessibilityMode();

        List<ContrastOption> getContrastOptions();
    }

    /**
     * ReaderRegistry2 treats reaching Awaiting as completion and records a Completed timing
     * whatever isApproved returns.
     */
    public interface Awaiting extends PaymentState {
        TransactionRequest getRequest();

        PaymentContext getTransactionConfig();

        boolean isApproved();
    }

    public interface Completed extends PaymentState {
    }

    public interface Cancelled extends PaymentState {
    }

    public interface Configured extends PaymentState {
        /**
         * ReaderRegistry2 dereferences this config to label a transaction's timing, so it must not
         * be null on a Configured state that reaches it.
         */
        PaymentContext getTransactionConfig();
    }

    public interface ConfirmationRequired extends PaymentState {
        boolean isConfirmed();
    }

    /**
     * Extends ReaderState directly, so it has no getTransaction and is not a Ready state.
     */
    public interface ConnectedState extends ReaderState {
        CardReaderInfo getReaderInfo();

        ReaderSession getSession();
    }

    public interface Ended extends PaymentState {
    }

    /**
     * ReaderRegistry2 ends a transaction's timing with this error's name.
     */
    public interface Errored extends PaymentState {
        PaymentError getError();

        PaymentContext getTransactionConfig();
    }

    /**
     * As a Retrying state it also exposes getRetries.
     */
    public interface Exhausted extends Retrying {
    }

    /** A transaction to finalize at the backend (DatecsReaderBackend's datecs/finalize). */
    public interface Finished extends PaymentState {
        PaymentContext getTransactionConfig();

        /** Whether the payment went through (else it ended approved on the card but not completed). */
        boolean isCompleted();
    }

    public interface Initial extends PaymentState {
    }

    public interface InstallmentSelection extends PaymentState {
        List<InstallmentOption> getInstallments();
    }

    public interface Labeled extends PaymentState {
        Label getLabel();

        TransactionRequest getRequest();

        PaymentContext getTransactionConfig();
    }

    /** A reader session started for this payment (app.cardpayment.ReaderSessionListener). */
    public interface ReaderListener extends PaymentState {
    }

    public interface Processing extends PaymentState {

        /**
         * A Processing state, so it carries getAmountTiming, getAttempts and isCancelable.
         */
        public interface Authorized extends Processing {
        }

        /**
         * Nested in Processing but extends only PaymentState, so it lacks the Processing getters.
         */
        public interface Gratuity extends PaymentState {
            GratuityLimit getGratuityLimit();
        }

        AmountTiming getAmountTiming();

        int getAttempts();

        boolean isCancelable();
    }

    public interface Requested extends PaymentState {
        TransactionRequest getRequest();

        PaymentContext getTransactionConfig();
    }

    public interface Retrieved extends PaymentState {
        TransactionRequest getRequest();
    }

    public interface Retrying extends PaymentState {
        int getRetries();
    }

    public interface Signed extends PaymentState {
    }

    public interface Verified extends PaymentState {
        PaymentContext getTransactionConfig();

        boolean isVerified();
    }

    public interface Verifying extends PaymentState {
        TransactionRequest getRequest();

        PaymentContext getTransactionConfig();
    }

    /**
     * ReaderRegistry2 keys its pending timings by this transaction's id, converted with toString.
     */
    PaymentTransaction getTransaction();
}
