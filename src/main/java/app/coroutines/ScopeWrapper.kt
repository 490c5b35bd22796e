package app.coroutines

import app.logging.Logger2
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

/**
 * The scope with a handler that logs what its coroutines throw instead of crashing the app.
 */
fun wrapScope(scope: CoroutineScope): CoroutineScope =
    scope + CoroutineExceptionHandler { _, error -> Logger2.get("CoroutineScope").error("Uncaught in scope", error) }
