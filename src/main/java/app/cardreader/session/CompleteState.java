/*
 * Stateless singleton reader event, reached only through INSTANCE because the constructor is
 * private.
 */
package app.cardreader.session;

import card.reader.ReaderEvent;

public final class CompleteState implements ReaderEvent {

    public static final CompleteState INSTANCE = new CompleteState();

    private CompleteState() {
    }
}
