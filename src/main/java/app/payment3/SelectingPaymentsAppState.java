/*
 * Immutable state for selecting a payments app on the card. It holds the payment transaction,
 * reader descriptor, entry mode, an app index and the SDK transaction. It implements the base
 * event state with HasTransaction, HasReader and Marker. The app index is read through this
 * class's own getter.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.EntryMode;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class SelectingPaymentsAppState implements CardReaderPayment.PaymentEventState, CardReaderPayment.HasTransaction, CardReaderPayment.HasReader, CardReaderPayment.Marker, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor, as the getters
     * show.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    @NotNull
    private final EntryMode entryMode;
    /**
     * The index is stored as passed, with no bounds check against any app list.
     */
    private final int appIndex;
    @NotNull
    private final Transaction transaction;

    public SelectingPaymentsAppState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull EntryMode entryMode, int appIndex, @NotNull Transaction transaction) {
        this.reader = reader;
        this.session = session;
        this.entryMode = entryMode;
        this.appIndex = appIndex;
        this.transaction = transaction;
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
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    public int getAppIndex() {
        return this.appIndex;
    }

    @Override
    @NotNull
    public String toString() {
        return "SelectingPaymentsApp";
    }
}
