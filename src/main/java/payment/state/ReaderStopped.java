/*
 * Stateless singleton reader event; since only one instance exists, identity comparison works.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class ReaderStopped implements ReaderEvent {
    public static final ReaderStopped INSTANCE = new ReaderStopped();

    private ReaderStopped() {
    }
}
