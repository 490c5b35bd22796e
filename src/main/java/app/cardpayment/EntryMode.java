/*
 * Card entry modes, which PaymentLabelsKt maps to label strings.
 */
package app.cardpayment;

public enum EntryMode {
    Contactless,
    Chip,
    Magstripe
}
