package com.cyridor.driver.payment.data;

import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.payment.PaymentEntry;

import java.util.ArrayList;

/** One client's part of a job's payment: fare lines, payments taken, stage and the last failure. */
public class ClientPaymentStatus {
    public long clientId;
    public ArrayList<FareComponent> fareComps = new ArrayList<>();
    public ArrayList<PaymentEntry> paymentComps = new ArrayList<>();
    public double discountRate;
    public CashierPaymentState.CashierPaymentStage stage = CashierPaymentState.CashierPaymentStage.FARE_EDIT;
    public boolean failedRequestedPaymentType;
    public boolean submittedReceipt;

    /** Whether a payment of this type was already taken from the client. */
    public boolean hasPaymentEntry(int type) {
        for (PaymentEntry entry : paymentComps) {
            if (entry.type == type) {
                return true;
            }
        }
        return false;
    }
}
