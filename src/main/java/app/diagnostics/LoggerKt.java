package app.diagnostics;

import app.logging.Logger2;

public final class LoggerKt {
    public static final Loggable createLogger(final String tag, final String prefix) {
        return new LogTagHolder(tag, prefix);
    }

    /**
     * Bit 2 of mask marks prefix as omitted, so it becomes null; marker is ignored.
     */
    public static Loggable createLogger$default(String tag, String prefix, int mask, Object marker) {
        if ((mask & 2) != 0) {
            prefix = null;
        }
        return LoggerKt.createLogger(tag, prefix);
    }

    public static final void logDebug(Loggable $receiver, String message) {
        // Mask 2 leaves the throwable argument at its default.
        Logger2.Companion.create($receiver.getLogTag()).debug(message, null);
    }

    public static final void logError(Loggable $receiver, String message, Throwable tr) {
        Logger2.Companion.create($receiver.getLogTag()).error(message, tr);
    }

    /**
     * Bit 2 of mask marks tr as omitted, so the error is logged without a throwable.
     */
    public static void logError(Loggable $receiver, String message, Throwable tr, int mask, Object marker) {
        if ((mask & 2) != 0) {
            tr = null;
        }
        LoggerKt.logError($receiver, message, tr);
    }

    /**
     * Null gives an empty string; objects not implementing SafeToLog log only their simple class
     * name, never their fields.
     */
    public static final String toSafeLogString(Object $receiver) {
        return $receiver == null
                ? ""
                : ($receiver instanceof SafeToLog
                        ? ((SafeToLog)$receiver).toLogString()
                        : $receiver.getClass().getSimpleName() + "(Implement SafeToLog for details)");
    }

    public static final void logWarning(Loggable $receiver, String message) {
        Logger2.Companion.create($receiver.getLogTag()).warn(message, null);
    }
}
