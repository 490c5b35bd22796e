/*
 * Stores up to maxSize released objects in an array used as a stack. release pushes onto the top
 * and acquire pops from it, so the newest object comes back first.
 */
package app.pool

open class BoundedPool<T: Any>(maxSize: Int) : ObjectPool<T> {

    private val items: Array<Any?>
    private var count = 0

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        items = arrayOfNulls(maxSize)
    }

    private fun contains(instance: T): Boolean {
        for (i in 0 until count) {
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }

    /**
     * Checks for the same instance, not an equal one, and throws if it is already held. It returns
     * false when all maxSize slots are full. With a pool of size 2, a third release returns false.
     */
    override fun release(instance: T): Boolean{
        if(contains(instance)){
            throw IllegalStateException("Already in the pool!")
        }

        val currentCount = count
        return if(currentCount < items.size){
            items[count] = instance
            count++
            true
        }
        else
            false
    }

    /**
     * Takes the top slot and nulls it, so the pool keeps no reference to the instance. It returns
     * null when empty.
     */
    override fun acquire(): T? {
        return if(count > 0){
            val index = count - 1
            val instance = items[index]
            items[index] = null
            count--
            instance as T
        }
        else {
            null
        }
    }
}
