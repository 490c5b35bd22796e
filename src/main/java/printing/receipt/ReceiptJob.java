/*
 * Pairs a receipt writer with a print call that reports through a callback.
 */
package printing.receipt;

import printer.DocumentCallback;

public interface ReceiptJob {
    ReceiptWriter getWriter();
    void print(DocumentCallback callback);
}
