package core

import lifecycle.ServiceContainer

/**
 * The SDK's shared services: the service registry the features and screens look modules up in,
 * and single managers by their type. Filled by TorlatroLauncher.start.
 */
object AppServices {
    private var registry: ServiceContainer? = null
    val managers = HashMap<Class<*>, Any>()

    @JvmStatic
    fun registry(): ServiceContainer? = registry

    @JvmStatic
    fun setRegistry(container: ServiceContainer) {
        registry = container
    }

    @JvmStatic
    fun <T : Any> putManager(type: Class<T>, manager: T) {
        managers[type] = manager
    }

    inline fun <reified T> lazyManager(): T =
        managers[T::class.java] as? T ?: error("No manager for: ${T::class.java}")
}
