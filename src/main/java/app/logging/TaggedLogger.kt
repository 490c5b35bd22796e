/*
 * Logs under a tag and inherits both its enabled flag and its sink from a parent until either is
 * set locally. get creates a child through childFactory, named "tag:name" and with this logger as
 * its parent, so settings cascade down the chain. Each level method sends output only when the
 * logger is enabled and there is a message or a throwable.
 */
package app.logging

class TaggedLogger(
    private val tag: String,
    private val parent: Logger2?,
    private val childFactory: (String, Logger2) -> Logger2,
) : Logger2 {

    private var enabled: Boolean? = null

    /**
     * A local setting wins over the parent's. With no local setting and no parent, null == true
     * gives false, so the logger is disabled.
     */
    override fun isEnabled(): Boolean = (enabled ?: parent?.isEnabled()) == true

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun get(name: String): Logger2 {
        return childFactory("${tag}:${name}", this)
    }

    override fun setSink(sink: Logger2.Sink) {
        this.customSink = sink
    }

    override fun debug(message: String?, throwable: Throwable?) {
        logIfEnabled(Logger2.Level.DEBUG, message, throwable)
    }

    override fun info(message: String?, throwable: Throwable?) {
        logIfEnabled(Logger2.Level.INFO, message, throwable)
    }

    override fun warn(message: String?, throwable: Throwable?) {
        logIfEnabled(Logger2.Level.WARN, message, throwable)
    }

    override fun error(message: String?, throwable: Throwable?) {
        logIfEnabled(Logger2.Level.ERROR, message, throwable)
    }

    private var customSink: Logger2.Sink? = null

    // Falls back to the parent's sink, then to the default one.
    override val sink: Logger2.Sink get() = customSink ?: parent?.sink ?: DefaultSinkProvider.sink()

    private fun logIfEnabled(level: Logger2.Level, message: String?, throwable: Throwable?) {
        // With only a throwable, the message is sent as an empty string. With neither a message
        // nor a throwable, nothing is logged.
        if (isEnabled() && (throwable != null || message != null)) {
            sink.log(level, tag, message.orEmpty(), throwable)
        }
    }
}
