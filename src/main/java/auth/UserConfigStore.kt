package auth

import app.observable.Observable
import com.torlatro.android.entities.UserConfig

/**
 * The signed-in merchant's user config: cached, fetched, or fetched in the background.
 */
interface UserConfigStore {
    fun getCachedUserConfig(): Observable<UserConfig?>

    /** The cached config as the payment and reader handlers observe it (they read it once signed in). */
    @Suppress("UNCHECKED_CAST")
    val userConfig: Observable<UserConfig> get() = getCachedUserConfig() as Observable<UserConfig>

    fun fetchUserConfig(): Result<UserConfig>

    fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit)
}
