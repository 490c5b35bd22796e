package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction;
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.util.UUID;

public final class CardTransaction extends PaymentTransaction {


    public final UUID transactionId;
    public final long amount;
    public final TransactionReference reference;
    public final ReaderStatus entryMode;
    public final boolean contactless;
    public final boolean signed;
    public final boolean manual;
    public final AccessibilityMode outcome;

    /**
     * Fields are public and final, so callers may read them directly instead of through the
     * getters.
     */
    public CardTransaction(UUID transactionId, long amount, TransactionReference reference, ReaderStatus entryMode, boolean contactless, boolean signed, boolean manual, AccessibilityMode outcome) {
        this.transactionId = transactionId;
        this.amount = amount;
        this.reference = reference;
        this.entryMode = entryMode;
        this.contactless = contactless;
        this.signed = signed;
        this.manual = manual;
        this.outcome = outcome;
    }

    /**
     * Accessors follow a different order than the constructor: isOnline is contactless, isManual
     * is manual, isSigned is signed; keep both in step when editing.
     */
    @Override
    public AccessibilityMode getDetails() {
        return outcome;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public ReaderStatus getStatus() {
        return entryMode;
    }

    @Override
    public UUID getId() {
        return transactionId;
    }

    @Override
    public TransactionReference getReference() {
        return reference;
    }

    @Override
    public boolean isOnline() {
        return contactless;
    }

    @Override
    public boolean isManual() {
        return manual;
    }

    @Override
    public boolean isSigned() {
        return signed;
    }
}
