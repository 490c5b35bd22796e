/*
 * Defines a duration-to-string contract; the shared factory returns a new DurationFormatterImpl on
 * each create call.
 */
package analytics.dispatch;

public interface DurationFormatter {
    Factory FACTORY = Factory.INSTANCE;

    String format(long duration);

    final class Factory  {
        static final Factory INSTANCE = new Factory();

        public final DurationFormatter create() {
            return new DurationFormatterImpl();
        }

        private Factory() {
        }
    }
}
