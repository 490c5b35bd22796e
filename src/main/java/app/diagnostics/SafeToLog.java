package app.diagnostics;

/**
 * An object that can describe itself in logs without leaking private data.
 */
public interface SafeToLog {
    String toLogString();
}
