@file:JvmName("ResultKt")

package com.zalsavel.android.core.data.result

import com.zalsavel.android.core.data.maybe.Just
import com.zalsavel.android.core.data.maybe.Maybe
import com.zalsavel.android.core.data.maybe.None

/**
 * Run [block] catching and returning exceptions as failure.
 *
 * @param block that should be run and catched
 * @return new [Result] instance with successful or failure state
 */
inline fun <T> runCatchingToResult(block: () -> T): Result<T, Throwable> = try {
    // The catch takes every Throwable, Errors and CancellationException included, so nothing
    // thrown by block escapes this call.
    block().asSuccess()
} catch (e: Throwable) {
    // For example, a block throwing IllegalStateException gives Failure holding that same
    // exception object.
    e.asFailure()
}

/**
 * Zip two [Result]s into one, [Success] state only if two [Result]s both have successful state.
 *
 * Otherwise, failure path can be one of:
 * - first is [Failure]
 * - second is [Failure]
 * - first and second are [Failure]
 *
 * @param first is a [Result] instance
 * @param second is a [Result] instance
 * @param transform is a block to make a new value for a new successful state
 *
 * @return [Result] with a new state: successful or failure
 */
inline fun <T1, E1, T2, E2, R> zip(
    first: Result<T1, E1>,
    second: Result<T2, E2>,
    transform: (first: T1, second: T2) -> R
): Result<R, Pair<Maybe<E1>, Maybe<E2>>> {
    // Both checks smart-cast the inputs, so transform runs only when both succeeded. If the first
    // input fails, transform is never called, even when the second succeeds. On the other path
    // each pair slot is None for a successful input and Just(error) for a failed one. At least one
    // slot is always Just, so callers can tell which input failed. For example, zip(Success(1),
    // Failure("x")) { a, b -> a } gives Failure(None to Just("x")).
    return if (first is Success && second is Success) {
        // For example, zip(Success(2), Success(3)) { a, b -> a + b } gives Success(5).
        transform(first.value, second.value).asSuccess()
    } else {
        (when (first) {
            is Success -> None
            is Failure -> Just(first.error)
        } to when (second) {
            is Success -> None
            is Failure -> Just(second.error)
        }).asFailure()
    }
}

/**
 * Zip three [Result]s into one, [Success] state only if three [Result]s all have successful state.
 *
 * Otherwise, failure path can be one of:
 * - first is [Failure]
 * - second is [Failure]
 * - first and second are [Failure]
 * - third is [Failure]
 * - first and third are [Failure]
 * - second and third are [Failure]
 * - first, second, third are [Failure]
 *
 * @param first is a [Result] instance
 * @param second is a [Result] instance
 * @param third is a [Result] instance
 * @param transform is a block to make a new value for a new successful state
 *
 * @return [Result] with a new state: successful or failure
 */
inline fun <T1, E1, T2, E2, T3, E3, R> zip(
    first: Result<T1, E1>,
    second: Result<T2, E2>,
    third: Result<T3, E3>,
    transform: (first: T1, second: T2, third: T3) -> R
): Result<R, Triple<Maybe<E1>, Maybe<E2>, Maybe<E3>>> {
    // transform runs only when all three inputs succeeded. Otherwise no value is computed, and
    // every error found is reported, not just the first one.
    return if (first is Success && second is Success && third is Success) {
        // For example, zip(Success(1), Success(2), Success(3)) { a, b, c -> a + b + c } gives
        // Success(6).
        transform(first.value, second.value, third.value).asSuccess()
    } else {
        // The slots keep the order of the arguments: None for a success and Just(error) for a
        // failure. At least one slot is a Just here. For example, inputs Failure("a"), Success(2),
        // Failure("c") give Failure(Triple(Just("a"), None, Just("c"))).
        Triple(
            when (first) {
                is Success -> None
                is Failure -> Just(first.error)
            },
            when (second) {
                is Success -> None
                is Failure -> Just(second.error)
            },
            when (third) {
                is Success -> None
                is Failure -> Just(third.error)
            }
        ).asFailure()
    }
}

/**
 * Helper ext-function to wrap the receiver in a [Failure].
 */
inline fun <E> E.asFailure() = Failure(this)

/**
 * Helper ext-function to wrap the receiver in a [Success].
 */
inline fun <T> T.asSuccess() = Success(this)

/**
 * Get value or default.
 *
 * @param defaultValue is a value that should return if the [Result] is a failure
 * @receiver is [Result] instance
 * @return successful result value otherwise the specified default value
 */
inline fun <T, E> Result<T, E>.getOrDefault(defaultValue: T): T = when (this) {
    is Success -> value
    is Failure -> defaultValue
}

/**
 * Get [Success] value or null.
 *
 * @receiver is [Result] instance
 * @return [Success] value otherwise null
 */
inline fun <T, E> Result<T, E>.getOrNull(): T? = when (this) {
    is Success -> value
    is Failure -> null
}

/**
 * Get [Success] value or throw.
 *
 * @receiver is [Result] instance
 * @return [Success] value otherwise throw [IllegalArgumentException]
 */
inline fun <T, E> Result<T, E>.get(): T = when (this) {
    is Success -> value
    is Failure -> throw IllegalArgumentException("'Failure' doesn't have a value")
}

/**
 * Get [Failure] value or null.
 *
 * @receiver is [Result] instance
 * @return [Failure] value otherwise null (if any)
 */
inline fun <T, E> Result<T, E>.getErrorOrNull(): E? = when (this) {
    is Success -> null
    is Failure -> error
}

/**
 * Get [Failure] value or throw.
 *
 * @receiver is [Result] instance
 * @return [Failure] value otherwise throw [IllegalArgumentException]
 */
inline fun <T, E> Result<T, E>.getError(): E = when (this) {
    is Failure -> error
    is Success -> throw IllegalArgumentException("'Success' doesn't have an error")
}


/**
 * Perform an action [ifSuccess] if the receiver [Result] is [Success]
 * or [ifFailure] if the receiver [Result] is a [Failure].
 *
 * @param ifSuccess is an action that should be performed if the receiver [Result] is [Success]
 * @param ifFailure is an action that should be performed if the receiver [Result] is [Failure]
 * @receiver is [Result] instance
 */
inline fun <T, E, R> Result<T, E>.fold(
    ifSuccess: (T) -> R,
    ifFailure: (E) -> R
): R = when (this) {
    is Success -> ifSuccess(value)
    is Failure -> ifFailure(error)
}

/**
 * Perform an action [action] if the receiver [Result] is [Success].
 *
 * @param action is an action that should be performed
 * @receiver is [Result] instance
 */
inline fun <T, E> Result<T, E>.onSuccess(action: (value: T) -> Unit): Result<T, E> {
    // action runs at most once, and only for a Success. Anything action throws propagates to the
    // caller, because nothing is caught here.
    if (this is Success) action(value)
    // The receiver itself is returned, not a new wrapper, so calls like onSuccess { }.onFailure {
    // } chain on one Result.
    return this
}

/**
 * Perform an action [action] if the receiver [Result] is [Failure].
 *
 * @param action is an action that should be performed
 * @receiver is [Result] instance
 */
inline fun <T, E> Result<T, E>.onFailure(action: (error: E) -> Unit): Result<T, E> {
    // action runs at most once, and only for a Failure. A Success passes through with no call to
    // action.
    if (this is Failure) action(error)
    // Returning the same receiver keeps the original type parameters, so the chain can go on with
    // map or flatMap.
    return this
}

/**
 * Map success value [T1] to [T2] making a new [Result].
 *
 * @param transform is an action that should be performed to get the new value
 * @receiver is [Result] instance
 * @return new [Result] instance with a new mapped success value if the previous result was a [Success]
 * otherwise the receiver [Failure]
 */
inline fun <T1, T2, E> Result<T1, E>.map(transform: (T1) -> T2): Result<T2, E> = when (this) {
    is Success -> transform(value).asSuccess()
    is Failure -> this
}

/**
 * Same as [map]: map success value [T1] to [T2] making a new [Result].
 *
 * @param transform is an action that should be performed to get the new value
 * @receiver is [Result] instance
 * @return new [Result] instance with a new mapped success value if the previous result was a [Success]
 * otherwise the receiver [Failure]
 */
inline fun <T1, T2, E> Result<T1, E>.mapSuccess(transform: (T1) -> T2): Result<T2, E> = when (this) {
    is Success -> transform(value).asSuccess()
    is Failure -> this
}

/**
 * Like [map], but mapping for failure value.
 *
 * @param transform is an action that should be performed to get the new value
 * @receiver is [Result] instance
 * @return new [Result] instance with a new mapped failure value if the previous result was
 * a [Failure] otherwise the receiver [Success].
 */
inline fun <T, E1, E2> Result<T, E1>.mapFailure(transform: (E1) -> E2): Result<T, E2> = when (this) {
    is Success -> this
    is Failure -> transform(error).asFailure()
}

/**
 * Transform value to new [Result] if the previous result state was a [Success].
 *
 * @param transform is an action that should be performed to get the new [Result]
 * @receiver is [Result] instance
 * @return new mapped [Result] instance if the previous result was a [Success]
 * otherwise the receiver [Failure].
 */
inline fun <T1, T2, E> Result<T1, E>.flatMap(transform: (T1) -> Result<T2, E>): Result<T2, E> =
    when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

/**
 * Transform value to new [Result] if the previous result state was a [Success].
 *
 * @param transform is an action that should be performed to get the new [Result]
 * @receiver is [Result] instance
 * @return new mapped [Result] instance if the previous result was a [Success]
 * otherwise the receiver [Failure].
 */
inline fun <T1, T2, E> Result<T1, E>.flatMapSuccess(transform: (T1) -> Result<T2, E>): Result<T2, E> =
    when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

/**
 * Transform value to new [Result] if the previous result state was a [Failure].
 *
 * @param transform is an action that should be performed to get the new [Result]
 * @receiver is [Result] instance
 * @return new mapped [Result] instance if the previous result was a [Failure]
 * otherwise the receiver [Success].
 */
inline fun <T, E1, E2> Result<T, E1>.flatMapFailure(transform: (E1) -> Result<T, E2>): Result<T, E2> =
    when (this) {
        is Success -> this
        is Failure -> transform(error)
    }

/**
 * Transform the error [E] to a success value [T] if the previous result state was a [Failure].
 *
 * @param transform is an action that should be performed to get the new [T] value
 * to be a [Success] result.
 * @receiver is [Result] instance
 * @return the receiver [Success] or a new [Success] made from the error.
 */
inline fun <T, E> Result<T, E>.onErrorResume(
    transform: (error: E) -> T
): Result<T, E> = when (this) {
    is Success -> this
    is Failure -> transform(error).asSuccess()
}

/**
 * Transform [T1] to [T2] and [E1] to [E2].
 *
 * @param successTransform a transform block that should be performed to get the new [T2] value
 * to be a [Success] result.
 * @param failureTransform a transform block that should be performed to get the new [E2] value
 * to be a [Failure] result.
 * @receiver is [Result] instance
 * @return new mapped [Result] instance.
 */
inline fun <T1, T2, E1, E2> Result<T1, E1>.bimap(
    successTransform: (value: T1) -> T2,
    failureTransform: (error: E1) -> E2
): Result<T2, E2> = when (this) {
    is Success -> Success(successTransform(value))
    is Failure -> Failure(failureTransform(error))
}
