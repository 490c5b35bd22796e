/*
 * Immutable reader event that pairs a string value with a ReaderMessage, both set once in the
 * constructor; getValue returns the string.
 */
package app.cardreader.session;

import card.reader.ReaderEvent;
import card.reader.ReaderMessage;

public final class FinishedAction implements ReaderEvent {

    private final String value;
    private final ReaderMessage settings;

    public FinishedAction(String value, ReaderMessage settings) {
        this.value = value;
        this.settings = settings;
    }

    public final String getValue() {
        return this.value;
    }
}
