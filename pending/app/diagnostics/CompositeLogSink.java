package app.diagnostics;

import app.diagnostics.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * Fans each record out to every sink in list order; an empty list drops it. The list is kept by
 * reference, not copied.
 */
public final class CompositeLogSink implements Logger.LogSink {
    private final List<Logger.LogSink> sinks;

    public CompositeLogSink(List<? extends Logger.LogSink> sinks) {
        this.sinks = (List<Logger.LogSink>)sinks;
    }

    @Override
    public void log(Logger.LogLevel level, String tag, String message, Throwable throwable) {
        Iterator<Logger.LogSink> iterator = this.sinks.iterator();
        while (iterator.hasNext()) {
            iterator.next().log(level, tag, message, throwable);
        }
    }
}
