/*
 * Maps header names to value lists, storing keys with their original casing while get and
 * containsKey ignore case. addHeader appends to an existing list or starts a new one.
 */
package http

import java.util.Locale

class Headers() : HashMap<String, MutableList<String>>() {
    fun containsKeyIgnoreCase(key: String): Boolean {
        val map = mutableMapOf<String, MutableList<String>>()
        // Each lookup rebuilds a lowercased copy of every key, so cost grows with header count;
        // keys differing only in case collapse, and the later-iterated one wins.
        entries.forEach { (k, v) -> map[k.lowercase(Locale.ENGLISH)] = v}
        return map.containsKey(key.lowercase(Locale.ENGLISH))
    }

    /**
     * Because get and containsKey ignore case, adding "Accept" after "accept" appends to the
     * existing "accept" list instead of creating a new key.
     */
    override fun get(key: String): MutableList<String>? = getIgnoreCase(key)

    fun getIgnoreCase(key: String): MutableList<String>? {
        val map = mutableMapOf<String, MutableList<String>>()
        entries.forEach { (k, v) -> map[k.lowercase(Locale.ENGLISH)] = v}
        return map[key.lowercase(Locale.ENGLISH)]
    }

    override fun containsKey(key: String): Boolean = containsKeyIgnoreCase(key)

    fun addHeader(block: Header.Builder.() -> Unit) {
        val header = Header.Builder().apply { block() }.build()
        if (containsKey(header.name)) {
            get(header.name)?.add(header.value)
        } else {
            put(header.name, mutableListOf(header.value))
        }
    }

    /**
     * put stores the key exactly as given, so it can create a second entry that differs only in
     * case.
     */
    override fun put(key: String, value: MutableList<String>): MutableList<String>? = super.put(key, value)

    override fun putIfAbsent(key: String, value: MutableList<String>): MutableList<String>? =
        super.putIfAbsent(key, value)

    // Entries with null keys are dropped.
    override fun putAll(from: Map<out String, MutableList<String>>) {
        super.putAll(from.filter { it.key != null })
    }
}
