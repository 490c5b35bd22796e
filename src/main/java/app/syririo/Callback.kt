package app.syririo

/** The outcome of one asynchronous meter request, for Java callers. */
interface Callback<T> {
    fun onSuccess(result: T)

    fun onFailure(error: Throwable)
}
