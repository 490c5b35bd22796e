package auth

import app.observable.Observable
import com.torlatro.android.entities.UserConfig

/**
 * The signed-in merchant's user config: cached, fetched, or fetched in the background.
 */
interface UserConfigStore {
    fun getCachedUserConfig(): Observable<UserConfig?>

    fun fetchUserConfig(): Result<UserConfig>

    fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit)
}
