package com.cyridor.common.data.payment.instruction;

/**
 * Data of a payment instruction of this kind.
 */
public class VoucherPayData {
    public long amount;
    public long voucher_id;
}
