package com.cyridor.common.cardpay;

/**
 * A card payment request sent to the card-pay service through dispatch.
 */
public class CardPayRequest {
}
