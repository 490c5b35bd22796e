package auth

import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

/**
 * Where the payment services live, looked up by service key. An implementation gives one of the
 * two forms; each defaults to the other.
 */
interface ServiceUrlsSource {
    /** The URLs of the service [key] names (a key or a placeholder host such as "qrc_service"). */
    fun getServiceUrls(key: String): Result<ServiceUrls, Throwable> =
        fetchServiceUrls(key).fold({ Success(it) }, { Failure(it) })

    fun fetchServiceUrls(url: String): kotlin.Result<ServiceUrls> = when (val result = getServiceUrls(url)) {
        is Success -> kotlin.Result.success(result.value)
        is Failure -> kotlin.Result.failure(result.error)
    }
}
