/*
 * Both listeners are registered in init, so updates arrive as soon as the holder is built. A
 * config update stores the config, replaces the observable value and derives a status. An
 * auth-state update reuses the stored config. The observable methods delegate to configFlow.
 */
package auth

import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.android.entities.UserConfig

/**
 * Mirrors the config and auth state from TorlatroAuth into an observable value and into an
 * AuthStatus pushed to every active observer.
 */
internal class UserConfigHolder(
  private val auth: TorlatroAuth,
) : MutableValue<UserConfig?> {

  /**
   * Read by onAuthStateUpdated to build the logged-in profile, and null until the first config
   * arrives.
   */
  var userConfig: UserConfig? = null

  private val configFlow: MutableValue<UserConfig?> = MutableValue.create(null)

  init {
    auth.registerUserConfigUpdateListener(::onUserConfigUpdated)
    auth.registerAuthStateUpdateListener(::onAuthStateUpdated)
  }

  override fun update(transform: (UserConfig?) -> UserConfig?): Boolean {
    return configFlow.update(transform)
  }

  override fun addObserver(observer: Observer<UserConfig?>) {
    configFlow.addObserver(observer)
  }

  override fun removeObserver(observer: Observer<UserConfig?>) {
    configFlow.removeObserver(observer)
  }

  override fun addObserverWithContext(observer: Observer<UserConfig?>, dispatcher: Dispatcher) {
    configFlow.addObserverWithContext(observer, dispatcher)
  }

  fun onUserConfigUpdated(config: UserConfig?) {
    userConfig = config
    // The supplier ignores the current value, so the value is replaced outright, including with
    // null.
    configFlow.update(UserConfigSupplier(config))

    val result = if (config == null) {
      AuthState2.LoggedOut
    } else {
      AuthState2.LoggedIn(config.userInfo.toLoggedInUser())
    }

    // An observer whose value already equals result is skipped, so a repeated identical status
    // posts nothing.
    ActiveObservers.all().forEach { active ->
      if (active.value != result) {
        active.postValue(result)
      }
    }
  }

  fun onAuthStateUpdated(state: AuthState) {
    val result = when (state) {
      AuthState.INITIALIZING -> AuthState2.Unknown
      AuthState.LOGGING_IN -> AuthState2.Loading
      // If LOGGED_IN arrives before any config, the status stays Loading, and the next config
      // update posts LoggedIn.
      AuthState.LOGGED_IN -> {
        val userInfo = userConfig?.userInfo
        val profile = userInfo?.toLoggedInUser()

        if (profile == null) {
          AuthState2.Loading
        } else {
          AuthState2.LoggedIn(profile)
        }
      }
      // LOGGING_OUT already reports LoggedOut before logout completes.
      AuthState.LOGGED_OUT,
      AuthState.LOGGING_OUT,
      -> AuthState2.LoggedOut
    }

    ActiveObservers.all().forEach { active ->
      if (active.value != result) {
        active.postValue(result)
      }
    }
  }

  /**
   * A constant transform for update that returns the captured config whatever the input.
   */
  private class UserConfigSupplier(
    val config: UserConfig?
  ) : (UserConfig?) -> UserConfig? {
    override fun invoke(input: UserConfig?): UserConfig? {
      return config
    }
  }
}
