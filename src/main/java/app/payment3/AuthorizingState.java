/*
 * Immutable state for a payment being authorized. It carries the payment transaction, reader
 * descriptor, card entry mode and SDK transaction. It is exposed through the app-list event
 * interface and the view model's transaction-holder interface, and each getter returns its
 * constructor argument unchanged.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.EntryMode;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class AuthorizingState implements CardReaderPayment.PaymentEventState.AppListEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * As in the sibling states, reader holds the PaymentTransaction and session holds the
     * ReaderDescriptor.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    /**
     * Despite its name, this field holds the card entry mode, and getEntryMode returns it.
     */
    @NotNull
    private final EntryMode authorization;
    @NotNull
    private final Transaction transaction;

    public AuthorizingState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull EntryMode authorization, @NotNull Transaction transaction) {
        this.reader = reader;
        this.session = session;
        this.authorization = authorization;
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
    public EntryMode getEntryMode() {
        return this.authorization;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public String toString() {
        return "Authorizing";
    }
}
