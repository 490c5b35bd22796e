package auth

import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import com.torlatro.android.entities.UserConfig

/**
 * The signed-in merchant's user config: cached, fetched, or fetched in the background.
 */
interface UserConfigStore {
    fun getCachedUserConfig(): Observable<UserConfig?>

    /**
     * The cached config as the payment and reader handlers observe it: they are told each signed-in
     * merchant's config, never the null of a signed-out SDK.
     */
    val userConfig: Observable<UserConfig> get() = SignedInConfigs(getCachedUserConfig())

    fun fetchUserConfig(): Result<UserConfig>

    fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit)
}

private class SignedInConfigs(private val cached: Observable<UserConfig?>) : Observable<UserConfig> {
    override fun addObserver(observer: Observer<UserConfig>) = cached.addObserver(SignedIn(observer))

    override fun removeObserver(observer: Observer<UserConfig>) = cached.removeObserver(SignedIn(observer))

    override fun addObserverWithContext(observer: Observer<UserConfig>, dispatcher: Dispatcher) =
        cached.addObserverWithContext(SignedIn(observer), dispatcher)

    /** Equal for the same observer, so removing it finds the wrapper it was added with. */
    private class SignedIn(private val observer: Observer<UserConfig>) : Observer<UserConfig?> {
        override fun onEvent(event: UserConfig?) {
            if (event != null) observer.onEvent(event)
        }

        override fun equals(other: Any?) = other is SignedIn && other.observer == observer

        override fun hashCode() = observer.hashCode()
    }
}
