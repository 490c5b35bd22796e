/*
 * Stateless singleton reader event, reached through INSTANCE because the constructor is private.
 */
package app.cardreader.session;

import card.reader.ReaderEvent;

public final class ClosedState implements ReaderEvent {

    public static final ClosedState INSTANCE = new ClosedState();

    private ClosedState() {
    }
}
