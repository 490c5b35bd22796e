/*
 * Listener for connection-state transitions, plus a singleton Factory. The factory returns a
 * ReaderStateReporter wired with analytics, context and the card reader listener.
 */
package cardreader.update;

import android.content.Context;

import analytics.dispatch.EventTracker2;
import app.connection.ConnectionState;


public interface ReaderStateListener extends StateChangeListener {
    void onStateChanged(ConnectionState prev, ConnectionState connection);

    Factory factory = Factory.instance;

    final class Factory {
        static final Factory instance = new Factory();

        private Factory() {
        }

        public final ReaderStateListener create(EventTracker2 analytics,
                                                Context context,
                                                card.reader.ReaderStateListener reader) {
            // Each call makes a new reporter, which has its own Session and startTime.
            return new ReaderStateReporter(analytics, context, reader);
        }
    }

}
