package app.logging

import android.util.Log

/** The sink of loggers that neither they nor a parent set: android's logcat. */
object DefaultSinkProvider {

    private val logcat = Logger2.Sink { level, tag, message, throwable ->
        when (level) {
            Logger2.Level.DEBUG -> Log.d(tag, message, throwable)
            Logger2.Level.INFO -> Log.i(tag, message, throwable)
            Logger2.Level.WARN -> Log.w(tag, message, throwable)
            Logger2.Level.ERROR -> Log.e(tag, message, throwable)
        }
    }

    fun sink(): Logger2.Sink = logcat
}
