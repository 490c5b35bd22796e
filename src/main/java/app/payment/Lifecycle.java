/*
 * Defines Lifecycle as a Service2 with two helpers. LifecycleHelper forwards start and stop to
 * Service2.ServiceHooks, and LifecycleType, reached through HOLDER, is a singleton that reports
 * Lifecycle.class.
 */
package app.payment;

import lifecycle.Service2;

public interface Lifecycle extends Service2 {

    LifecycleType HOLDER = LifecycleType.INSTANCE;

    public final class LifecycleHelper {
        public static void start(Lifecycle lifecycle) {
            Service2.ServiceHooks.notifyStart(lifecycle);
        }

        public static void stop(Lifecycle lifecycle) {
            Service2.ServiceHooks.notifyStop(lifecycle);
        }
    }

    public final class LifecycleType {

        /**
         * Always returns Lifecycle.class, held in a static field.
         */
        public final Class<Lifecycle> getType() {
            return LifecycleType.type;
        }

        static final LifecycleType INSTANCE = new LifecycleType();

        private static final Class<Lifecycle> type = Lifecycle.class;

        private LifecycleType() {
        }
    }
}
