package app.logging

/** The taximeter library's logger: each line carries its own tag, at four levels. */
interface TagLogger {

    enum class Level { Debug, Info, Warning, Error }

    fun log(level: Level, tag: String, message: String)

    fun log(tag: String, message: String) = log(Level.Debug, tag, message)

    fun debug(tag: String, message: String) = log(Level.Debug, tag, message)

    fun info(tag: String, message: String) = log(Level.Info, tag, message)

    fun warn(tag: String, message: String) = log(Level.Warning, tag, message)

    fun warning(tag: String, message: String) = log(Level.Warning, tag, message)

    fun error(tag: String, message: String) = log(Level.Error, tag, message)
}

/** Holds the taximeter logger; the host replaces the logcat default with its own. */
object LoggerFactory2 {

    @get:JvmName("currentLogger")
    @set:JvmName("setCurrentLogger")
    var logger: TagLogger = object : TagLogger {
        override fun log(level: TagLogger.Level, tag: String, message: String) {
            android.util.Log.println(
                when (level) {
                    TagLogger.Level.Debug -> android.util.Log.DEBUG
                    TagLogger.Level.Info -> android.util.Log.INFO
                    TagLogger.Level.Warning -> android.util.Log.WARN
                    TagLogger.Level.Error -> android.util.Log.ERROR
                }, tag, message
            )
        }
    }

    fun get(): TagLogger = logger

    fun getLogger(): TagLogger = logger

    fun instance(): TagLogger = logger
}

object LoggerFactory {
    fun logger(): TagLogger = LoggerFactory2.logger

    fun getLogger(): TagLogger = LoggerFactory2.logger
}

fun logger(): TagLogger = LoggerFactory2.logger
