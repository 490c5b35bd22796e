/*
 * Fetches service URLs through TorlatroAuth and turns its Success/Failure result into a Kotlin
 * Result, so callers receive either the URLs or the error.
 */
package auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.get
import com.zalsavel.android.core.data.result.onErrorResume

internal class ServiceUrlsFetcher(
  private val auth: TorlatroAuth
) : ServiceUrlsSource {

  override fun fetchServiceUrls(url: String): Result<ServiceUrls> {
    // Wraps the fetched urls so that errors can be resumed as failed results
    val serviceUrls = when (val result = auth.getServiceUrls(url)) {
      is Success -> Success(Result.success(result.value))
      is Failure -> result
    }
    // A Failure's throwable is resumed through FailureResult as Result.failure, so both branches
    // hold a Result before get() unwraps it.
    return serviceUrls.onErrorResume(FailureResult).get()
  }

  private object FailureResult : (Throwable) -> Result<ServiceUrls> {
    override fun invoke(input: Throwable): Result<ServiceUrls> {
      return Result.failure(input)
    }
  }
}
