/*
 * Immutable state for a payment that needs the cardholder's signature. It holds the payment
 * transaction, the reader descriptor, signature info, a cardholder label and the SDK transaction,
 * and it exposes all of them through the require-signature event and the transaction-holder
 * interface.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import org.jetbrains.annotations.NotNull;

import app.cardpayment.Label;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;
import cardpayment.SignatureInfo;

public final class RequireSignatureState implements CardReaderPayment.PaymentEventState.RequireSignatureEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * reader holds the PaymentTransaction and session holds the ReaderDescriptor, as the getters
     * show.
     */
    @NotNull
    private final PaymentTransaction reader;
    @NotNull
    private final ReaderDescriptor session;
    /**
     * Despite its name, card holds the SignatureInfo that getCard returns.
     */
    @NotNull
    private final SignatureInfo card;
    /**
     * cardholder is a Label value, returned as given by getCardholder.
     */
    @NotNull
    private final Label cardholder;
    @NotNull
    private final Transaction transaction;

    /**
     * The constructor stores each argument without copying or checking it.
     */
    public RequireSignatureState(@NotNull PaymentTransaction reader, @NotNull ReaderDescriptor session, SignatureInfo card, @NotNull Label cardholder, @NotNull Transaction transaction) {
        this.reader = reader;
        this.session = session;
        this.card = card;
        this.cardholder = cardholder;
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

    @Override
    @NotNull
    public SignatureInfo getCard() {
        return this.card;
    }

    @Override
    @NotNull
    public Label getCardholder() {
        return this.cardholder;
    }

    @Override
    @NotNull
    public String toString() {
        return "RequireSignature";
    }
}
