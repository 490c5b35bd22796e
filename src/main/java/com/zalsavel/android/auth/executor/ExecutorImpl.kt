/*
 * Runs tasks on a background handler thread and hands their results or errors to the main looper,
 * counting in-flight work so callers can poll for idleness. The Unit overloads wrap onComplete and
 * forward to the generic forms. execute is schedule with no delay, and executeForeground runs both
 * the task and its callback on the main thread.
 */
package com.zalsavel.android.auth.executor

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.zalsavel.android.auth.handler
import java.util.concurrent.atomic.AtomicInteger

class ExecutorImpl(
    private val backgroundHandler: Handler = HandlerThread("auth-worker").handler(),
    private val foregroundHandler: Handler = Handler(Looper.getMainLooper())
) : Executor {

    // Background tasks that have started but whose callbacks have not yet run
    private val runningTasks = AtomicInteger(0)

    /**
     * Also true while posted tasks still wait for their delay or their turn in the queue, because
     * the count rises only once a task body starts.
     */
    override fun isIdle(): Boolean =
        runningTasks.get() == 0

    override fun execute(
        task: () -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The explicit type argument makes this resolve to the generic overload with T = Unit; without
        // it this same method would be called again.
        execute<Unit>(task, { onComplete() }, onError)
    }

    override fun executeForeground(
        task: () -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        executeForeground<Unit>(task, { onComplete() }, onError)
    }

    override fun schedule(
        task: () -> Unit,
        delayinMs: Long,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        schedule<Unit>(task, delayinMs, { onComplete() }, onError)
    }

    override fun <T> execute(
        task: () -> T,
        onComplete: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        schedule(task, 0L, onComplete, onError)
    }

    override fun <T> executeForeground(
        task: () -> T,
        onComplete: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The task and its callback run in one main-thread message, so an exception thrown by
        // onComplete also reaches onError.
        foregroundHandler.post {
            try {
                onComplete(task())
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    override fun <T> schedule(
        task: () -> T,
        delayinMs: Long,
        onComplete: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        backgroundHandler.postDelayed(
            {
                try {
                    // The count rises before task() runs, so a task that throws is still counted,
                    // and each path below lowers it once.
                    runningTasks.incrementAndGet()
                    val taskResult = task()
                    // The count drops only after the callback has run, so isIdle stays false until
                    // the result is delivered.
                    foregroundHandler.post {
                        onComplete(taskResult)
                        runningTasks.decrementAndGet()
                    }
                } catch (e: Throwable) {
                    foregroundHandler.post {
                        onError(e)
                        runningTasks.decrementAndGet()
                    }
                }
            },
            delayinMs
        )
    }
}
