/*
 * Stateless singleton that acts both as a reader event and as a SessionCommand.
 */
package app.cardreader.session;

import card.reader.ReaderEvent;

public final class IdleState implements ReaderEvent, SessionCommand {

    public static final IdleState INSTANCE = new IdleState();

    private IdleState() {
    }
}
