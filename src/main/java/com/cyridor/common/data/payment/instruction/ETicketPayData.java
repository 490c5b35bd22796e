package com.cyridor.common.data.payment.instruction;

/**
 * Data of a payment instruction of this kind.
 */
public class ETicketPayData {
    public long amount;
    public String code;
}
