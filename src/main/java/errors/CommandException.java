package errors;

import app.meter.CommandResult;

/**
 * A meter command that could not be carried out, with the result code to report.
 */
public class CommandException extends Exception {
    public final CommandResult.ResultCode code;

    public CommandException(CommandResult.ResultCode code, String message) {
        super(message);
        this.code = code;
    }
}
