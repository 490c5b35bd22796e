package printing.receipt;

import printout.CommandWriter;

/**
 * The output a receipt writer is made for; the printer engine takes the bytes.
 */
public interface OutputSink extends CommandWriter {
}
