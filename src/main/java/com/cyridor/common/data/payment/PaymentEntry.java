package com.cyridor.common.data.payment;

import com.cyridor.common.data.job.fare.FareComponent;

/**
 * One payment of a job's fare: its payment type, amount (minor units), the texts shown for it and
 * a reference to what paid it (voucher id, e-ticket code, card transaction ...).
 */
public class PaymentEntry {
    /** What a payment entry refers to: an id and the data that came with it (JSON text). */
    public static class Reference {
        public String id;
        public String data;
    }

    public int type;
    public long amount;
    public FareComponent.Description desc = new FareComponent.Description();
    public Reference ref = new Reference();
}
