package printer;

/**
 * A printer engine for one kind of receipt data.
 */
public interface PrinterType {
    enum Kind { ESC, PDF, STAR }

    void print(byte[] data, DocumentCallback callback) throws Exception;
}
