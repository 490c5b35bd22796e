/*
 * Gives code one shared Logger2 and two shared Dispatchers through extension properties on their
 * companions. Each instance is built on first read by a Kotlin lazy and reused afterwards. The
 * private factory objects pass a fixed namespace string to the create call. With the default lazy
 * mode, creation is synchronized, so concurrent first reads still yield one instance per property.
 */
package app.cardreader.session

import app.logging.Logger2
import app.thread.Dispatcher

private const val NAMESPACE_READERS_MANAGER = "ReadersManager"
private const val NAMESPACE_READERS_CACHE = "readers-manager"
private const val NAMESPACE_READERS_TRANSPORT = "readers-transport"

private val readersManagerLazy: Lazy<Logger2> = lazy(ReadersManagerFactory)
private val readersCacheLazy: Lazy<Dispatcher> = lazy(ReadersCacheFactory)
private val transportCacheLazy: Lazy<Dispatcher> = lazy(ReadersTransportFactory)

val Logger2.Companion.readersManager: Logger2
    get() = readersManagerLazy.value

val Dispatcher.Companion.readersCache: Dispatcher
    get() = readersCacheLazy.value

val Dispatcher.Companion.readersTransport: Dispatcher
    get() = transportCacheLazy.value

private object ReadersManagerFactory : () -> Logger2 {
    override fun invoke(): Logger2 = Logger2.create(NAMESPACE_READERS_MANAGER)
}

private object ReadersCacheFactory : () -> Dispatcher {
    override fun invoke(): Dispatcher = Dispatcher.create(NAMESPACE_READERS_CACHE)
}

private object ReadersTransportFactory : () -> Dispatcher {
    override fun invoke(): Dispatcher = Dispatcher.create(NAMESPACE_READERS_TRANSPORT)
}
