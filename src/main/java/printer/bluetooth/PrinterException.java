/*
 * Checked exception pairing a message with the CommandResult result code that describes the
 * failure, read from the public error field.
 */
package printer.bluetooth;

import app.meter.CommandResult;

public class PrinterException extends Exception {

    public final CommandResult.ResultCode error;

    // Constructor that accepts a message
    public PrinterException(CommandResult.ResultCode error, String message)
    {
        super(message);
        this.error = error;
    }
}
