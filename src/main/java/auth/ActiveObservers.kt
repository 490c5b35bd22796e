package auth

import androidx.lifecycle.MutableLiveData

/**
 * The auth-state live data the user config providers push to, and the one config holder they
 * share.
 */
internal object ActiveObservers {
    private val observers = mutableListOf<MutableLiveData<AuthState2>>()
    private var holder: UserConfigHolder? = null

    fun observers(): MutableList<MutableLiveData<AuthState2>> = observers

    fun all(): List<MutableLiveData<AuthState2>> = observers.toList()

    fun holder(): UserConfigHolder? = holder

    fun setHolder(holder: UserConfigHolder) {
        this.holder = holder
    }
}
