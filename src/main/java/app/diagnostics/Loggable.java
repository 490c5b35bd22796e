/*
 * Supplies a log tag for any implementer, and without an override the tag is the runtime class's
 * simple name.
 */
package app.diagnostics;

public interface Loggable {
    /**
     * Because getClass() is resolved at run time, a subclass gets its own name here, not the
     * implementing parent's.
     */
    default String getLogTag() {
        return LoggableDefaults.getDefaultLogTag(this);
    }

    public static final class LoggableDefaults {
        public static String getDefaultLogTag(Loggable loggable) {
            return loggable.getClass().getSimpleName();
        }
    }
}
