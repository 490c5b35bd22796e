package app.util

import app.logging.LoggerFactory2

// Tries the block up to maxAttempts times; the last failure is rethrown.
suspend fun <T> retry(maxAttempts: Int, logErrors: Boolean = true, block: suspend () -> T): T {
    // With maxAttempts = 3, two failures are logged and swallowed and the third call throws. A
    // maxAttempts of 1 or less still runs the block once.
    repeat(maxAttempts - 1) { currentAttempt ->
        return try {
            block.invoke()
        } catch (e: Exception) {
            if (logErrors){
                LoggerFactory2.get().log("Retry", "Retry failed on attempt $currentAttempt of $maxAttempts with ${e.message}")
                e.printStackTrace()
            }
            return@repeat
        }
    }
    return block.invoke()
}
