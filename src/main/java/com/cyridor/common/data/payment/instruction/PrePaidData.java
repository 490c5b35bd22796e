package com.cyridor.common.data.payment.instruction;

/**
 * Data of a payment instruction of this kind.
 */
public class PrePaidData {
    public long amount;
    public int payment_type;
}
