/*
 * Immutable outcome of one command: its type, a result code and a message. The two-argument
 * constructor uses an empty message, and the exception form copies the exception's code and
 * message.
 */
package app.meter;

import errors.CommandException;

public class CommandResult {

    public enum ResultCode {
        OK, UNKNOWN_COMMAND, INVALID_DATA
    }

    private final Command.CommandType type;
    private final ResultCode code;
    private final String message;

    public CommandResult(Command.CommandType type, ResultCode code) {
        this.type = type;
        this.code = code;
        this.message = "";
    }

    public CommandResult(Command.CommandType type, ResultCode code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public CommandResult(Command.CommandType type, CommandException e) {
        this.type = type;
        this.code = e.code;
        this.message = e.getMessage();
    }
}
