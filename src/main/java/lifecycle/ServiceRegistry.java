package lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServiceRegistry implements ServiceContainer {

    /**
     * Insertion-ordered, so start2 and stop2 both visit services in registration order.
     */
    private final Map<Class<? extends Service2>, Service2> services = new LinkedHashMap<>();
    private volatile boolean started;

    public <T extends Service2> void register(Class<T> key, T service) {

        services.put(key, service);
        // After start2 a newly registered service starts at once. Re-registering a key replaces
        // the entry without stopping the previous service.
        if (started) {

            service.start();
        }
    }

    public <T extends Service2> Service2 get(Class<T> key) {

        return services.get(key);
    }

    public void start2() {

        for (Map.Entry<Class<? extends Service2>, Service2> it : services.entrySet()) {

            it.getValue()
              .start();
        }
        started = true;
    }

    public void stop2() {

        started = false;
        for (Map.Entry<Class<? extends Service2>, Service2> it : services.entrySet()) {

            it.getValue()
              .stop();
        }
    }
}
