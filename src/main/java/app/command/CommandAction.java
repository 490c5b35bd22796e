/*
 * A command's answer to a session mode: send now, wait, or fail.
 */
package app.command;

public enum CommandAction {
    SEND,
    WAIT,
    ERROR,
}
