package com.cyridor.common.data.payment.receipt;

/**
 * The receipt layout the company uses.
 */
public class ReceiptTemplateVariant {
}
