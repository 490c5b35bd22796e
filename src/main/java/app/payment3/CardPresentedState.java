/*
 * Immutable state for a card that has been presented to the reader. It holds the payment
 * transaction, reader descriptor, card entry mode and SDK transaction, and each getter returns its
 * constructor argument unchanged.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.EntryMode;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class CardPresentedState implements CardReaderPayment.PaymentEventState.PlainStateEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    /**
     * Despite its name, cardData holds the card entry mode that getEntryMode returns, not raw card
     * data.
     */
    @NotNull
    private final EntryMode cardData;
    @NotNull
    private final Transaction transaction;

    public CardPresentedState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, @NotNull EntryMode cardData, @NotNull Transaction transaction) {
        this.reader = reader;
        this.session = session;
        this.cardData = cardData;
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
        return this.cardData;
    }

    @Override
    @NotNull
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    @NotNull
    public String toString() {
        return "CardPresented";
    }
}
