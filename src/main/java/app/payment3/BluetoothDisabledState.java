/*
 * Immutable state for the Bluetooth-disabled payment event. It keeps a payment transaction and the
 * SDK transaction, and it exposes the transaction through the transaction-holder interface.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;
import com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction;

import org.jetbrains.annotations.NotNull;

public final class BluetoothDisabledState implements CardReaderPayment.PaymentEventState.BluetoothDisabledEvent, PaymentViewModelImpl.TransactionHolder {
    @NotNull
    private final PaymentTransaction paymentTransaction;
    @NotNull
    private final Transaction transaction;

    /**
     * Unlike most sibling states, this PaymentTransaction is the SDK type imported next to
     * Transaction, not app.cardpayment.PaymentTransaction.
     */
    public BluetoothDisabledState(@NotNull PaymentTransaction paymentTransaction, @NotNull Transaction transaction) {
        this.paymentTransaction = paymentTransaction;
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public String toString() {
        // A fixed label that does not include the held transaction.
        return "BluetoothDisabled";
    }
}
