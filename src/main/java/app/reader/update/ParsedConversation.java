/*
 * Holds the result of ConversationParser: the state, the parsed commands in response order, and a
 * context that is null when the response had none.
 */
package app.reader.update;

import card.reader.TlvMessage;

import java.util.List;

public final class ParsedConversation {
    private final List<TlvMessage> commands;
    private final String context;
    private final String state;

    public ParsedConversation(List<? extends TlvMessage> commands, String state, String context) {
        // The list is kept as passed, through an unchecked cast.
        this.commands = (List<TlvMessage>) commands;
        this.state = state;
        this.context = context;
    }

    public final List<TlvMessage> getCommands() {
        return this.commands;
    }

    public final String getContext() {
        return this.context;
    }

    public final String getState() {
        return this.state;
    }
}
