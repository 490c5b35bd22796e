/*
 * Immutable state for the signature upload step, holding CardRecordGroups, the payment session,
 * reader descriptor, a SignatureInfo, a Label and the SDK transaction. getAmount returns the
 * SignatureInfo and getOptions the Label, both through the UploadSignatureEvent interface, while
 * getReaderConfig is declared only on this class.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import cardpayment.SignatureInfo;
import app.cardpayment.CardRecordGroups;
import app.cardpayment.Label;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class UploadSignatureState implements CardReaderPayment.PaymentEventState.UploadSignatureEvent, PaymentViewModelImpl.TransactionHolder {
    private final CardRecordGroups readerConfig;
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final SignatureInfo amount;
    private final Label options;
    private final Transaction transaction;

    /**
     * The constructor takes readerConfig first, ahead of the session, so its argument order
     * differs from the sibling states that start with the session.
     */
    public UploadSignatureState(CardRecordGroups readerConfig, PaymentTransaction session, ReaderDescriptor reader, SignatureInfo amount, Label options, Transaction transaction) {
        this.readerConfig = readerConfig;
        this.session = session;
        this.reader = reader;
        this.amount = amount;
        this.options = options;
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
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public SignatureInfo getAmount() {
        return amount;
    }

    /**
     * Being declared only here, this accessor needs the concrete type; code holding the event
     * interface cannot reach the CardRecordGroups.
     */
    public final CardRecordGroups getReaderConfig() {
        return readerConfig;
    }

    @Override
    public Label getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "UploadSignature";
    }
}
