package auth

import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Result

/**
 * Where the payment services live, looked up by service key.
 */
interface ServiceUrlsSource {
    /** The URLs of the service [key] names (a key or a placeholder host such as "qrc_service"). */
    fun getServiceUrls(key: String): Result<ServiceUrls, Throwable>
}
