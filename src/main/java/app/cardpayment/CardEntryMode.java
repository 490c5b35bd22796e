/*
 * Three ways a card can reach the reader: chip, swipe or contactless.
 */
package app.cardpayment;

public enum CardEntryMode {

    Chip,
    Swipe,
    Contactless

}
