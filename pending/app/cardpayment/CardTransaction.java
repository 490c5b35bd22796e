package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.feature.cardreader.payment.e_2;
import com.torlatro.sdk.feature.cardreader.payment.s_2;

import java.util.UUID;

public final class CardTransaction extends s_2 {


    public final UUID transactionId;
    public final long amount;
    public final TransactionReference reference;
    public final e_2 entryMode;
    public final boolean contactless;
    public final boolean signed;
    public final boolean manual;
    public final AccessibilityMode outcome;

    /**
     * Fields are public and final, so callers may read them directly instead of through a() to
     * h().
     */
    public CardTransaction(UUID transactionId, long amount, TransactionReference reference, e_2 entryMode, boolean contactless, boolean signed, boolean manual, AccessibilityMode outcome) {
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
     * Accessor letters follow a different order than the constructor: f is contactless, g is
     * manual, h is signed; keep both in step when editing.
     */
    @Override
    public AccessibilityMode a() {
        return outcome;
    }

    @Override
    public long b() {
        return amount;
    }

    @Override
    public e_2 c() {
        return entryMode;
    }

    @Override
    public UUID d() {
        return transactionId;
    }

    @Override
    public TransactionReference e() {
        return reference;
    }

    @Override
    public boolean f() {
        return contactless;
    }

    @Override
    public boolean g() {
        return manual;
    }

    @Override
    public boolean h() {
        return signed;
    }
}
