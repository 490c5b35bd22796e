package http

/**
 * One link of DefaultHttpClient's request chain: it may change the request, call chain.proceed for
 * the rest of the chain, or answer itself.
 */
interface Interceptor {
    fun intercept(chain: Chain): Response<String>

    interface Chain {
        val request: Request

        fun proceed(request: Request): Response<String>
    }
}
