package app.thread

import android.os.HandlerThread
import android.os.Looper

/** Makes named threads whose uncaught exceptions go to one shared handler. */
interface ThreadFactory {

    fun newThread(name: String, daemon: Boolean = false, task: () -> Unit): Thread

    fun newLooperThread(name: String, callback: (Looper) -> Unit = {}): HandlerThread

    /** The app-wide factory; the process's default handler runs after the added ones. */
    companion object : ThreadFactory by NamedThreadFactory(
        CompositeExceptionHandler { Thread.getDefaultUncaughtExceptionHandler() ?: Thread.UncaughtExceptionHandler { _, _ -> } }
    )
}
