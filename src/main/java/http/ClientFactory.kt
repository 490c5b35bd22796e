package http

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Singleton to hold a default thread pool for async request executor.
 */
val executorLazy: Lazy<ThreadPoolExecutor> = lazy {
    // SynchronousQueue holds no tasks, so a task with no idle thread starts a new one, with no
    // upper bound. Threads above core idle for 30 s are stopped. Example: 8 processors gives core
    // 4.
    ThreadPoolExecutor(
        /* corePoolSize = */ max(2, Runtime.getRuntime().availableProcessors() / 2),
        /* maximumPoolSize = */ Int.MAX_VALUE,
        /* keepAliveTime = */ 30,
        /* unit = */ TimeUnit.SECONDS,
        /* workQueue = */ SynchronousQueue<Runnable>()
    )
}

fun createHttpClient(block: HttpClient.Builder.() -> Unit): HttpClient {
    return DefaultHttpClient.Builder().apply(block).build()
}
