/*
 * Wraps a command's type and id as a COMMAND_SUCCESS message; the enclosing class may set
 * CommandData's private fields directly.
 */
package app.meter;

public class CommandMessage extends MeterMessage {
    CommandData info;

    public CommandMessage(Command command) {
        super(MessageType.COMMAND_SUCCESS);
        info = new CommandData();
        info.type = command.getType();
        info.commandId = command.getCommandId();
    }

    public static class CommandData {
        private Command.CommandType type;
        private long commandId;
    }
}
