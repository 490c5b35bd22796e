/*
 * Response data; isSuccessful is true only for codes 200 through 299.
 */
package http

data class Response<T>(
    val code: Int,
    val body: T?,
    val message: String?,
    val headers: Headers,
    val request: Request,
    val priorResponse: Response<*>? = null,
) {
    val isSuccessful: Boolean
        get() = code in 200..299
}
