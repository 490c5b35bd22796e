package com.cyridor.common.data.payment.voucher.api;

/**
 * Looks a voucher code up for a client.
 */
public class VoucherVerifyRequest {
    public String code;
    public long client_id;
}
