/*
 * The two ways a receipt can be delivered: on paper or by email.
 */
package app.receipt;

public enum ReceiptDelivery {
	PAPER, EMAIL
}
