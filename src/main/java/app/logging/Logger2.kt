package app.logging

/**
 * A tagged logger of the SDK: children from [get] inherit the enabled flag and the sink of their parent.
 * Loggers made by the companion are children of one root logger, which is enabled and writes to logcat.
 */
interface Logger2 {

    enum class Level { DEBUG, INFO, WARN, ERROR }

    fun interface Sink {
        fun log(level: Level, tag: String, message: String, throwable: Throwable?)
    }

    fun isEnabled(): Boolean

    fun setEnabled(enabled: Boolean)

    fun get(name: String): Logger2

    fun setSink(sink: Sink)

    val sink: Sink

    fun debug(message: String?, throwable: Throwable? = null)

    fun info(message: String?, throwable: Throwable? = null)

    fun warn(message: String?, throwable: Throwable? = null)

    fun error(message: String?, throwable: Throwable? = null)

    fun d(message: String?, throwable: Throwable? = null) = debug(message, throwable)

    fun i(message: String?, throwable: Throwable? = null) = info(message, throwable)

    fun warning(message: String?, throwable: Throwable? = null) = warn(message, throwable)

    fun log(message: String?, throwable: Throwable? = null) = debug(message, throwable)

    fun t(message: String?, throwable: Throwable? = null) = debug(message, throwable)

    companion object {
        private fun child(tag: String, parent: Logger2): Logger2 = TaggedLogger(tag, parent, ::child)

        val root: Logger2 by lazy { TaggedLogger("root", null, ::child).apply { setEnabled(true) } }

        fun create(tag: String): Logger2 = child(tag, root)

        fun get(tag: String): Logger2 = create(tag)

        fun withTag(tag: String): Logger2 = create(tag)

        fun forTag(tag: String): Logger2 = create(tag)
    }
}

/** The same logger under the name some callers import. */
typealias Logger = Logger2
