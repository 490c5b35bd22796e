/*
 * Models the outcome of sending to a processor as three singleton states, not sent, sent and write
 * timeout. Each has a private constructor and one INSTANCE, so states can be compared by identity
 * or checked with instanceof.
 */
package app.payment4;

public interface ProcessorState {

    public static final class NotSent implements ProcessorState {
        public static final NotSent INSTANCE = new NotSent();

        private NotSent() {
        }
    }

    public static final class Sent implements ProcessorState {
        public static final Sent INSTANCE = new Sent();

        private Sent() {
        }
    }

    public static final class WriteTimeout implements ProcessorState {
        public static final WriteTimeout INSTANCE = new WriteTimeout();

        private WriteTimeout() {
        }
    }
}
