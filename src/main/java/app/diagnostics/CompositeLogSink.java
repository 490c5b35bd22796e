/*
 * Fans each log call out to a list of sinks in list order, so one Logger2 sink can feed several
 * outputs.
 */
package app.diagnostics;

import app.logging.Logger2;

import java.util.Iterator;
import java.util.List;

public final class CompositeLogSink implements Logger2.Sink {
    private final List<Logger2.Sink> sinks;

    public CompositeLogSink(List<? extends Logger2.Sink> sinks) {
        // The cast keeps the caller's own list rather than a copy, so later changes to that list
        // change which sinks receive messages.
        this.sinks = (List<Logger2.Sink>)sinks;
    }

    @Override
    public void log(Logger2.Level level, String tag, String message, Throwable throwable) {
        Iterator<Logger2.Sink> iterator = this.sinks.iterator();
        while (iterator.hasNext()) {
            // An exception thrown by one sink ends the loop, and the sinks after it miss that
            // message.
            iterator.next().log(level, tag, message, throwable);
        }
    }
}
