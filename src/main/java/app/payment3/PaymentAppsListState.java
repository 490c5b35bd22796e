/*
 * Immutable state offering a list of payment application names for selection, along with the
 * payment session, reader descriptor, SDK transaction and an EntryMode value. The list is stored
 * by reference, so later changes the caller makes to it show through getAppNames.
 */
package app.payment3;

import com.torlatro.sdk.feature.cardreader.payment.Transaction;

import java.util.List;

import app.cardpayment.EntryMode;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.ReaderDescriptor;

public final class PaymentAppsListState implements CardReaderPayment.PaymentEventState.AppListItemsEvent, PaymentViewModelImpl.TransactionHolder {
    private final PaymentTransaction session;
    private final ReaderDescriptor reader;
    private final EntryMode paymentApps;
    private final List<String> appNames;
    private final Transaction transaction;

    public PaymentAppsListState(PaymentTransaction session, ReaderDescriptor reader, EntryMode paymentApps, List<String> appNames, Transaction transaction) {
        this.session = session;
        this.reader = reader;
        this.paymentApps = paymentApps;
        this.appNames = appNames;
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

    /**
     * Declared only on this class, not on the event interface, so callers need this concrete type
     * to reach the EntryMode.
     */
    public EntryMode getPaymentApps() {
        return paymentApps;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public List<String> getAppNames() {
        return appNames;
    }

    /**
     * The fixed label omits the app names, so logs do not show how many choices were offered.
     */
    @Override
    public String toString() {
        return "PaymentAppsList";
    }
}
