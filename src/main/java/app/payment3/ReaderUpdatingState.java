/*
 * Immutable state for a reader update in progress, carrying the payment session, reader
 * descriptor, SDK transaction and a progress number. Each value is returned exactly as passed in,
 * and the progress is the only value toString reports.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class ReaderUpdatingState implements CardReaderPayment.PaymentEventState.ReaderUpdatingEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    /**
     * Stored as given with no bounds check, so the class does not limit it to any range.
     */
    private final int updateProgress;
    private final Transaction transaction;

    public ReaderUpdatingState(PaymentTransaction session, ReaderDescriptor reader, int updateProgress, Transaction transaction) {
        this.session = session;
        this.reader = reader;
        this.updateProgress = updateProgress;
        this.transaction = transaction;
    }

    @Override
    public PaymentTransaction getPaymentTransaction() {
        return session;
    }

    @Override
    public ReaderDescriptor getReader() {
        return reader;
    }

    @Override
    public int getUpdateProgress() {
        return updateProgress;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Includes the progress value, for example ReaderUpdating[40] when constructed with 40, so
     * successive updates log differently, unlike the fixed labels of the other states.
     */
    @Override
    public String toString() {
        return "ReaderUpdating[" + getUpdateProgress() + "]";
    }
}
