/*
 * Runs every release and acquire, including the duplicate check, under one private lock, one
 * thread at a time.
 */
package app.pool

class SynchronizedPool<T: Any>(maxSize: Int) : BoundedPool<T>(maxSize) {

   private val _lock = Any()

    override fun release(instance: T): Boolean {
        synchronized(_lock) {
            return super.release(instance)
        }
    }

    override fun acquire(): T? {
        synchronized(_lock) {
            return super.acquire()
        }
    }
}
