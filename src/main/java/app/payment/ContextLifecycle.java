/*
 * Implements Lifecycle by keeping the service and context given at construction and forwarding
 * start and stop to Lifecycle.LifecycleHelper, which passes this instance to the Service2 hooks.
 */
package app.payment;

import android.content.Context;

import service.AppService;

public final class ContextLifecycle implements Lifecycle {

    private final AppService service;
    private final Context context;

    public ContextLifecycle(AppService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void start() {
        Lifecycle.LifecycleHelper.start(this);
    }

    @Override
    public void stop() {
        Lifecycle.LifecycleHelper.stop(this);
    }
}
