/*
 * The pool contract: release hands an instance back and reports whether it was kept, and acquire
 * returns one or null.
 */
package app.pool

interface ObjectPool<T>{
    fun release(instance: T): Boolean
    fun acquire(): T?
}
