/*
 * Provides the user config from the auth client in three forms: a shared observable cache, a
 * blocking fetch and an asynchronous fetch. The two fetches convert Success and Failure into a
 * Kotlin Result. The cache holder is built lazily on the first getCachedUserConfig call. Providers
 * share it through ActiveObservers, reusing a holder already stored there instead of creating a
 * new one.
 */
package auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.error
import com.zalsavel.android.core.data.result.orNull
import com.torlatro.android.entities.UserConfig
import app.observable.Observable

class UserConfigProvider(
    private val torlatroAuth: TorlatroAuth,
    private val userConfigLiveData: androidx.lifecycle.MutableLiveData<AuthState2>
) : UserConfigStore {
    private val userConfigLazy: Lazy<UserConfigHolder> =
        lazy {
            // This provider's live data is registered on first access even when an existing holder
            // is reused.
            ActiveObservers.observers().add(userConfigLiveData)

            ActiveObservers.holder() ?: UserConfigHolder(torlatroAuth).also {
                ActiveObservers.setHolder(it)
            }
        }

    @Synchronized override fun getCachedUserConfig(): Observable<UserConfig?> = userConfigLazy.value

    override fun fetchUserConfig(): Result<UserConfig> =
        torlatroAuth.getUserConfig().let {
            // A present value becomes success; otherwise the error carried by the same result
            // becomes the failure.
            it.orNull?.let { userConfig -> Result.success(userConfig) }
                ?: Result.failure(it.error)
        }

    override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) {
        torlatroAuth.getUserConfigAsync {
            // The when covers both Success and Failure, so the callback fires for either outcome.
            when (it) {
                is Success -> callback(Result.success(it.value))
                is Failure -> callback(Result.failure(it.error))
            }
        }
    }
}
