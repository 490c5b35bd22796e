package lifecycle

import concurrency.ServiceScope

abstract class LifecycleBase(scope: ServiceScope? = null) : Service2 {

    /**
     * When no scope is passed in, one is created from ServiceScopeFactory.instance instead.
     */
    private val serviceScope: ServiceScope = scope ?: ServiceScopeFactory.instance.createScope()

    override fun start() {
        super.start()
    }

    override fun stop() {
        super.stop()
    }
}
