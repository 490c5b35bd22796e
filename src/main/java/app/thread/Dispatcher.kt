package app.thread

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Runs work on one thread, in order. Scheduled work carries a tag; [cancel] drops every pending task
 * of that tag.
 */
interface Dispatcher {

    fun post(task: () -> Unit)

    /** Runs the task at once when called on the dispatcher's thread, else posts it. */
    fun dispatch(task: () -> Unit)

    fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit)

    fun cancel(tag: String)

    fun newThread(name: String, task: () -> Unit): Thread = ThreadFactory.newThread(name, false, task)

    fun execute(task: () -> Unit) = post(task)

    fun postDelayed(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) = schedule(tag, delay, unit, task)

    fun scheduleWithTag(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) = schedule(tag, delay, unit, task)

    /** This dispatcher as a coroutine dispatcher, for scopes whose work must run here. */
    fun context(): kotlinx.coroutines.CoroutineDispatcher =
        java.util.concurrent.Executor { post { it.run() } }.asCoroutineDispatcher()

    companion object {

        /** A dispatcher on a new looper thread of its own. */
        fun create(name: String = "dispatcher"): Dispatcher {
            val thread = ThreadFactory.newLooperThread(name)
            thread.start()
            return HandlerDispatcher(thread.looper)
        }

        fun forTag(tag: String): Dispatcher = create(tag)

        val DEFAULT: Dispatcher by lazy { create("default") }

        val Main: Dispatcher by lazy { HandlerDispatcher(Looper.getMainLooper()) }
    }
}

class HandlerDispatcher(looper: Looper) : Dispatcher {

    private val handler = Handler(looper)

    override fun post(task: () -> Unit) {
        handler.post(task)
    }

    override fun dispatch(task: () -> Unit) {
        if (Looper.myLooper() == handler.looper) task() else post(task)
    }

    override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) {
        handler.postAtTime(task, tag, SystemClock.uptimeMillis() + unit.toMillis(delay))
    }

    override fun cancel(tag: String) {
        handler.removeCallbacksAndMessages(tag)
    }
}
