/*
 * Event type for readers; IdleEvent is a stateless singleton, so it can be compared by identity.
 */
package card.reader;

public interface ReaderEvent {
    public final class IdleEvent implements ReaderEvent {
        public static final IdleEvent INSTANCE = new IdleEvent();

        private IdleEvent() {
        }
    }
}
