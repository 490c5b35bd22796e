package printer;

/**
 * What a printer engine produced: the bytes it printed, or the document itself.
 */
public interface DocumentResult {
    byte[] getData();
}
