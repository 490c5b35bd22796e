/*
 * Stateless singleton event, sent by ReadyDatecsReader when a DatecsV2 reader enters DeepSleep.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class ReaderReady implements ReaderEvent {
    public static final ReaderReady INSTANCE = new ReaderReady();

    private ReaderReady() {
    }
}
