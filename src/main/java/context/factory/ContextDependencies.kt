/*
 * Helpers for a provider registry keyed by string: lookup fails on a missing key, registration on
 * a duplicate.
 */
package context.factory

@Suppress("UNCHECKED_CAST")
internal inline fun <T> Map<String, Provider<*>>.getOrThrow(
    key: String,
): Provider<T> {
    // The cast is unchecked, so a wrong T only fails later, where the result is used.
    return (get(key) ?: error("Dependency $key not found")) as Provider<T>
}
internal fun <T> MutableMap<String, Provider<*>>.register(key: String, builder: Provider<T>) {
    if (containsKey(key)) {
        error("Dependency $key already exists")
    }

    this[key] = builder
}
