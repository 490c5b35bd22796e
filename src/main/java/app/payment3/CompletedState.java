/*
 * Terminal state of a payment. It carries the payment transaction, the reader descriptor, the SDK
 * transaction's result payload and a receipt id, in place of the live transaction. It does not
 * implement the view model's transaction-holder interface, so code reading transactions from
 * holders gets nothing from this state.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class CompletedState implements CardReaderPayment.PaymentEventState.CompletedEvent {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor, as the getters
     * show.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final Transaction.ResultPayload resultPayload;
    @NotNull
    private final String receiptId;

    /**
     * The receipt id is stored exactly as passed, without any check.
     */
    public CompletedState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull Transaction.ResultPayload resultPayload, String receiptId) {
        this.reader = reader;
        this.session = session;
        this.resultPayload = resultPayload;
        this.receiptId = receiptId;
    }

    @Override
    @NotNull
    public PaymentTransaction getPaymentTransaction() {
        return this.reader;
    }

    @Override
    @NotNull
    public ReaderDescriptor getReader() {
        return this.session;
    }

    @Override
    public String getReceiptId() {
        return this.receiptId;
    }

    @Override
    @NotNull
    public Transaction.ResultPayload getResultPayload() {
        return this.resultPayload;
    }

    @Override
    @NotNull
    public String toString() {
        return "Completed";
    }
}
