package com.cyridor.common.data.payment;

/**
 * Payment types by their code.
 */
public enum PaymentType {
    unknown(-1), cash(0), account(1), card(2), card_in_hand(3), card_pay(4), card_present(5), voucher(30), eticket(31);

    public final int code;

    PaymentType(int code) {
        this.code = code;
    }

    public static PaymentType fromCode(int code) {
        for (PaymentType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return unknown;
    }
}
