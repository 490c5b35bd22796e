package app.syririo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun<T> CoroutineScope.runCoroutineWithCallback(
    callback: Callback<T>,
    block: suspend () -> T
) {
    launch {
        // Throwable is caught here, so cancellation also reaches onFailure. An exception from
        // onSuccess is passed to onFailure, so both callbacks can run.
        val result = try {
            block()
        } catch (e: Throwable) {
            callback.onFailure(e)
            return@launch
        }
        return@launch try {
            callback.onSuccess(result)
        } catch(e: Throwable) {
            callback.onFailure(e)
        }
    }
}
