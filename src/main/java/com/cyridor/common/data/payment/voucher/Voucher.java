package com.cyridor.common.data.payment.voucher;

/**
 * A voucher (promo code) the dispatch server knows.
 */
public class Voucher {
    public long id;
    public String code;
}
