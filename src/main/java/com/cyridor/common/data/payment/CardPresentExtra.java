package com.cyridor.common.data.payment;

/**
 * Extra settings of the card-present payment type: which card processor takes the payment.
 */
public class CardPresentExtra {
    public String processor;
}
