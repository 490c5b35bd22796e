/*
 * Supplies a 40-character identifier from a key-value store under the key "openudid", and also
 * generates random session ids.
 */
package app.sdk.info

import java.util.UUID

internal class OpenUdid(private val store: KeyValueStore) {

    companion object

    private var openUdid: String? = null

    internal fun generateSessionId(): String {
        // Two UUIDs with the "AD" prefix give 74 characters, or 66 once the 8 hyphens are removed;
        // the first 40 are kept.
        val uuid = "AD${UUID.randomUUID()}${UUID.randomUUID()}"
        return uuid.replace("-", "").substring(0, 40)
    }

    @JvmName("openUdid")
    fun getOpenUdid(): String {
        // Passes the value cached from the last call together with the generator, and caches
        // whatever the store returns.
        return store.getOrCreate("openudid", openUdid, ::generateSessionId).also {
            openUdid = it
        }
    }

}
