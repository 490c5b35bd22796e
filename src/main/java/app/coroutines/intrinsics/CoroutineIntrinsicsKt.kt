/*
 * Creates coroutines from suspend lambdas without dispatching them. createCoroutineUnintercepted
 * returns a continuation whose first resume runs the block, intercepted lets a caller route that
 * resume through the context's interceptor, and invokeUnintercepted runs a block at once on the
 * calling thread. Each path first passes the completion through probeCoroutineCreated and wraps
 * the continuation it returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // A lambda that already is a BaseContinuationImpl builds its own fresh state machine through
    // create; any other function needs the hand-written wrapper below.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        // Only an empty context may use RestrictedContinuationImpl; any other context needs
        // ContinuationImpl, so that intercepted can find an interceptor in it.
        if (context === EmptyCoroutineContext) {
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                // Starts the block on the first resume and passes its result through on the second.
                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (label) {
                            // label moves from 0 to 1 to 2, so the block is invoked at most once
                            // and a third resume reaches the error branch.
                            0 -> {
                                label = 1
                                // A failed first resume completes the coroutine with that
                                // exception, and the block never runs.
                                result.throwOnFailure()
                                (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                label = 2
                                result.getOrThrow()
                            }
                            else -> error("This coroutine had already completed")
                        }
            }
        } else {
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                private var label = 0

                // Starts the block on the first resume and passes its result through on the second.
                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (label) {
                            0 -> {
                                label = 1
                                result.throwOnFailure()
                                (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                label = 2
                                result.getOrThrow()
                            }
                            else -> error("This coroutine had already completed")
                        }
            }
        }
    }
}

private fun <T> createSafeContinuation(completion: Continuation<T>): Continuation<T> {
    val context = completion.context
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    } else {
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    }
}

/**
 * Only ContinuationImpl can look up and cache its context's interceptor; any other continuation,
 * restricted ones included, is returned unchanged.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
        (this as? ContinuationImpl)?.intercepted() ?: this

fun <R, P, T> (suspend R.(P) -> T).invokeUnintercepted(receiver: R, param: P, completion: Continuation<T>): Any? {
    // The result is either the block's value, returned without suspending, or the suspension
    // marker, after which completion is resumed by whatever thread resumes the block.
    val continuation = createSafeContinuation(probeCoroutineCreated(completion))
    return (this as Function3<R, P, Continuation<T>, Any?>).invoke(receiver, param, continuation)
}
