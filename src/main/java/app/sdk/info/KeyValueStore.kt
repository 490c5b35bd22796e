package app.sdk.info

/** Stored values by key: the current one when given, else the stored one, else a new one that is kept. */
internal interface KeyValueStore {
    fun getOrCreate(key: String, current: String?, create: () -> String): String
}
