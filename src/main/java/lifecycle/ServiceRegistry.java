package lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServiceRegistry implements ServiceContainer {

    /**
     * Insertion-ordered, so startAll and stopAll both visit services in registration order.
     */
    private final Map<Class<? extends Service2>, Service2> services = new LinkedHashMap<>();
    private volatile boolean started;

    public <T extends Service2> void register(Class<T> key, T service) {

        services.put(key, service);
        // After startAll a newly registered service starts at once. Re-registering a key replaces
        // the entry without stopping the previous service.
        if (started) {

            service.start();
        }
    }

    public <T extends Service2> Service2 get(Class<T> key) {

        return services.get(key);
    }

    public void startAll() {

        for (Map.Entry<Class<? extends Service2>, Service2> it : services.entrySet()) {

            it.getValue()
              .start();
        }
        started = true;
    }

    public void stopAll() {

        started = false;
        for (Map.Entry<Class<? extends Service2>, Service2> it : services.entrySet()) {

            it.getValue()
              .stop();
        }
    }
}
