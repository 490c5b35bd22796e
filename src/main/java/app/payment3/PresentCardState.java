/*
 * Immutable state asking for a card, holding the payment session, reader descriptor, SDK
 * transaction and a list of AccessibilityMode entries. A flag recording whether that list had
 * entries is derived once at construction.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import java.util.List;

import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import card.reader.AccessibilityMode;

public final class PresentCardState implements CardReaderPayment.PaymentEventState.PresentCardEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final List<AccessibilityMode> cards;
    private final Transaction transaction;
    private final boolean hasCards;

    public PresentCardState(PaymentTransaction session, ReaderDescriptor reader, List<? extends AccessibilityMode> cards, Transaction transaction) {
        this.session = session;
        this.reader = reader;
        // The unchecked cast only changes the static element type; the same list object is kept,
        // not copied.
        this.cards = (List<AccessibilityMode>) cards;
        this.transaction = transaction;
        // Computed once here, so a null list throws NullPointerException at construction and later
        // changes to the list do not update hasCards; for example, an empty list gives false even
        // if items are added to it afterwards.
        this.hasCards = !cards.isEmpty();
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
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean hasCards() {
        return hasCards;
    }

    public final List<AccessibilityMode> getCards() {
        return cards;
    }

    @Override
    public String toString() {
        return "PresentCard";
    }
}
