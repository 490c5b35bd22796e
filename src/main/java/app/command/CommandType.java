/*
 * Command families, each with the first-token key that Command.parse matches, ranging from
 * one-character markers to word keys.
 */
package app.command;

import app.protocol.Keyed;

public enum CommandType implements Keyed {

    COMMAND_NOTIFICATION("*"),
    COMMAND_SEND_FILE(">"),

    COMMAND_ECHO("ECHO"),
    COMMAND_TIME("TIME"),
    COMMAND_REG("REG"),
    COMMAND_FILE("FILE"),
    COMMAND_META("META"),
    ;

    private final String key;

    CommandType(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
