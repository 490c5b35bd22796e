/*
 * The default start and stop pass the service to static ServiceHooks methods, whose bodies here
 * are empty, so implementations inherit no-op lifecycle calls.
 */
package lifecycle;

public interface Service2 {

    default void start() {

        ServiceHooks.notifyStart(this);

    }
    default void stop() {
        ServiceHooks.notifyStop(this);
    }

    final class ServiceHooks {

        public static void notifyStart(Service2 service) {


        }

        public static void notifyStop(Service2 service) {

        }
    }
}
