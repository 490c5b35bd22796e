/*
 * Base for keyed extras handed to view model initializers. The map stays private and subclasses
 * reach it through getExtras; EmptyCreationExtras always answers null.
 */
package app.viewmodel

abstract class CreationExtras {
    private val extras = mutableMapOf<ExtrasKey<*>, Any?>()

    interface ExtrasKey<T>

    abstract operator fun <T> get(key: ExtrasKey<T>): T?

    object EmptyCreationExtras : CreationExtras() {
        override fun <T> get(key: ExtrasKey<T>): T? {
            return null
        }
    }

    internal fun getExtras() = extras
}
