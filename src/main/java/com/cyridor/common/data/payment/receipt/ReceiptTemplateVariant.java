package com.cyridor.common.data.payment.receipt;

/**
 * The receipt layout the company uses.
 */
public class ReceiptTemplateVariant {
    /** The template text, {{key}} marking the values filled in. */
    public String body;
}
