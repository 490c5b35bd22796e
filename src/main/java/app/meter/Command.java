/*
 * Holds one meter command: a type, an id unique across all commands and a map of string parameters
 * read through typed getters. A missing or malformed parameter surfaces as a CommandException with
 * INVALID_DATA, thrown through sneakyThrow so the getters need no throws clause.
 */
package app.meter;

import errors.CommandException;

import java.util.Map;

public class Command {
    public enum CommandType {
        GO_HIRED, GO_TIME_OFF, GO_VACANT, REQUEST_STATUS, REQUEST_TRIP_INFO, REQUEST_METER_INFO, ENABLE, DISABLE, START_SHIFT, END_SHIFT, EMPTY_SHIFTS, PRINT, SET_TARIFF
    }

    /**
     * Shared by every Command; it starts at 1 and only the synchronized nextId advances it, so
     * concurrent constructors never get the same id.
     */
    private static long sequence = 1;
    private long commandId;
    private CommandType type;
    Map<String, String> params;

    public Command(CommandType type) {
        this.commandId = nextId();
        this.type = type;
    }

    private static synchronized long nextId() {
        return sequence++;
    }

    public CommandType getType() {
        return type;
    }

    /**
     * A missing key is an error here, unlike getBoolean, which falls back to a default.
     */
    public String getString(String key) {
        String value = params.get(key);
        if (value == null) {
            throw sneakyThrow(new CommandException(CommandResult.ResultCode.INVALID_DATA, "no value for key: " + key));
        }
        return value;
    }

    /**
     * A missing key keeps getString's own exception; any parse failure, e.g. "abc" or "", becomes
     * INVALID_DATA naming the key, while "12" returns 12.
     */
    public int getInt(String key) {
        try {
            return Integer.parseInt(getString(key));
        } catch (Exception e) {
            // getString throws CommandException without declaring it
            if (e instanceof CommandException) {
                throw sneakyThrow(e);
            }
            throw sneakyThrow(new CommandException(CommandResult.ResultCode.INVALID_DATA, "Failed to parse int value for key: " + key));
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" yield
     * false; only an absent key yields dv.
     */
    public boolean getBoolean(String key, boolean dv) {
        String value = params.get(key);
        if (value == null) {
            return dv;
        }
        return Boolean.parseBoolean(value);
    }

    public long getCommandId() {
        return commandId;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts the throw;
        // the return type only lets callers write "throw sneakyThrow(...)" and never yields a
        // value.
        throw (T) thrown;
    }
}
