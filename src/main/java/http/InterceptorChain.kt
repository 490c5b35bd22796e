package http

/**
 * The chain DefaultHttpClient runs a request through: proceed hands the request to the interceptor
 * at index, with a chain that continues after it.
 */
class InterceptorChain(
    private val interceptors: List<Interceptor>,
    override val request: Request,
    private val index: Int = 0
) : Interceptor.Chain {
    override fun proceed(request: Request): Response<String> =
        interceptors[index].intercept(InterceptorChain(interceptors, request, index + 1))
}
