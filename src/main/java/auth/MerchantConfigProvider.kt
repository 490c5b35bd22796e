package auth

import app.observable.Observable
import com.torlatro.android.entities.UserConfig

/** The signed-in merchant's config: observed, fetched, or fetched in the background. */
interface MerchantConfigProvider {
    fun getUserConfigState(): Observable<UserConfig?>

    fun getUserConfig(): Result<UserConfig>

    fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit)
}
