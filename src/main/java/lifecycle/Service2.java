package lifecycle;

/**
 * Lifecycle contract that ServiceRegistry drives through start and stop.
 */
public interface Service2 {

    void start();
    void stop();

    final class ServiceHooks {

        public static void notifyStart(Service2 service) {


        }

        public static void notifyStop(Service2 service) {

        }
    }
}
