/*
 * Copies the given extras' entries once at construction, then lets callers add more. get casts
 * without a runtime check and returns null for absent keys.
 */
package app.viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.EmptyCreationExtras
) : CreationExtras() {
    init {
        getExtras().putAll(initialExtras.getExtras())
    }

    override operator fun <T> get(key: ExtrasKey<T>): T? {
        return getExtras()[key] as T
    }

    operator fun <T> set(key: ExtrasKey<T>, value: T) {
        getExtras()[key] = value
    }
}
