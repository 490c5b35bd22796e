/*
 * Stateless singleton reader event, reached through INSTANCE because the constructor is private.
 */
package app.cardreader.session;

import card.reader.ReaderEvent;

public final class ActiveState implements ReaderEvent {

    public static final ActiveState INSTANCE = new ActiveState();

    private ActiveState() {
    }
}
