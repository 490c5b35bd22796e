/*
 * Declares how work is run away from the caller: each operation comes in a Unit form and a
 * value-returning form, run at once, on the foreground, or after a delay in milliseconds. Success
 * and failure callbacks default to doing nothing. create() supplies the standard implementation,
 * and isIdle() reports whether started background work is still outstanding.
 */
package com.zalsavel.android.auth.executor

interface Executor {

    fun execute(
        task: () -> Unit,
        onComplete: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun <T> execute(
        task: () -> T,
        onComplete: (T) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun executeForeground(
        task: () -> Unit,
        onComplete: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun <T> executeForeground(
        task: () -> T,
        onComplete: (T) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun schedule(
        task: () -> Unit,
        delayinMs: Long,
        onComplete: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun <T> schedule(
        task: () -> T,
        delayinMs: Long,
        onComplete: (T) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun isIdle(): Boolean

    companion object {
        fun create(): Executor =
            ExecutorImpl()
    }
}
