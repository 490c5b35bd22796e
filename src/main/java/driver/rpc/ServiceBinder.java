package driver.rpc;

import android.os.Binder;

/**
 * Local binder handing a bound client the service itself.
 */
public class ServiceBinder extends Binder {
    private final RemoteJobService service;

    public ServiceBinder(RemoteJobService service) {
        this.service = service;
    }

    public RemoteJobService getService() {
        return service;
    }
}
