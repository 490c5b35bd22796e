package app.diagnostics;

public interface Loggable {
    String getLogTag();

    public static final class LoggableDefaults {
        /**
         * Uses the runtime class, so each subclass gets its own tag.
         */
        public static String getDefaultLogTag(Loggable $this) {
            return $this.getClass().getSimpleName();
        }
    }
}
