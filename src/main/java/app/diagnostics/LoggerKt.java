/*
 * Static helpers that take a Loggable's tag, obtain a Logger2 for it on every call and write
 * debug, warning or error messages. A formatter also keeps the contents of objects not marked
 * SafeToLog out of log text.
 */
package app.diagnostics;

import app.logging.Logger2;

public final class LoggerKt {
    public static final Loggable createLogger(final String tag, final String prefix) {
        return new LogTagHolder(tag, prefix);
    }

    /**
     * When bit value 2 is set in mask, the given prefix is dropped, so mask 2 yields a tag built
     * from the tag alone.
     */
    public static Loggable createLoggerWithDefaults(String tag, String prefix, int mask, Object marker) {
        if ((mask & 2) != 0) {
            prefix = null;
        }
        return LoggerKt.createLogger(tag, prefix);
    }

    public static final void logDebug(Loggable loggable, String message) {
        // The tag is read on each call, so a Loggable whose getLogTag() result changes logs under
        // the new tag at once.
        Logger2.Companion.create(loggable.getLogTag()).debug(message, null);
    }

    public static final void logError(Loggable loggable, String message, Throwable tr) {
        Logger2.Companion.create(loggable.getLogTag()).error(message, tr);
    }

    /**
     * When bit value 2 is set in mask, the throwable is discarded and only the message is logged.
     */
    public static void logError(Loggable loggable, String message, Throwable tr, int mask, Object marker) {
        if ((mask & 2) != 0) {
            tr = null;
        }
        LoggerKt.logError(loggable, message, tr);
    }

    /**
     * Null gives an empty string, and any object not implementing SafeToLog is shown only by class
     * name, so an Integer becomes "Integer(Implement SafeToLog for details)".
     */
    public static final String toSafeLogString(Object value) {
        return value == null
                ? ""
                : (value instanceof SafeToLog
                        ? ((SafeToLog)value).toLogString()
                        : value.getClass().getSimpleName() + "(Implement SafeToLog for details)");
    }

    public static final void logWarning(Loggable loggable, String message) {
        Logger2.Companion.create(loggable.getLogTag()).warn(message, null);
    }
}
