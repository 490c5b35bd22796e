/*
 * Print engine that sends nothing to a device. It hands the input bytes straight back as a
 * successful result, synchronously.
 */
package printing.receipt;

import printer.DocumentCallback;
import printer.DocumentResult;
import printer.PrinterType;

public class PassthroughReceiptEngine implements PrinterType {
    @Override
    public void print(final byte[] data, final DocumentCallback callback) {
        callback.onSuccess(new DocumentResult() {
            @Override
            public byte[] getData() {
                return data;
            }
        });
    }
}
