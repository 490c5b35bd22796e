package concurrency

/** The coroutine scope a service runs its work in. */
typealias ServiceScope = kotlinx.coroutines.CoroutineScope
