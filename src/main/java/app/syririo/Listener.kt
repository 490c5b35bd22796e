package app.syririo

/** Receives each update a meter stream delivers, for Java callers. */
interface Listener<T> {
    fun onUpdate(update: T)
}
