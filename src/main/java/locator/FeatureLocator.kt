package locator

import app.logging.Logger2
import app.thread.Dispatcher

private val cache = HashMap<Any, Any>()

/** What the receiver (a feature) stored once its modules were registered, or null before. */
fun Any.getCached(): Any? = synchronized(cache) { cache[this] }

fun Any.setCached(value: Any) = synchronized(cache) { cache[this] = value }

/** The logger the QR payment service calls log to. */
fun getLogger(loggers: Logger2.Companion): Logger2 = loggers.get("QrcService")

/** The dispatcher QR payments run their state changes on. */
fun getService(dispatchers: Dispatcher.Companion): Dispatcher = dispatchers.DEFAULT
