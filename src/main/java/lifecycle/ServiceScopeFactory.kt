package lifecycle

import concurrency.ServiceScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Makes the scopes of services that were given none: each its own, on the default dispatcher. */
class ServiceScopeFactory {

    fun createScope(): ServiceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        val instance = ServiceScopeFactory()
    }
}
