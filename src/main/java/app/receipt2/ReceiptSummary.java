/*
 * Read-only view of one receipt: time, rendered text, amounts and id.
 */
package app.receipt2;

public interface ReceiptSummary {
    long getTimestamp();

    String getText();

    long getSubTotal();

    long getTax();

    long getTotal();

    String getId();
}
