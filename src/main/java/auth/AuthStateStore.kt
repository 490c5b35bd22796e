package auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher

/**
 * Holds the latest AuthState reported by TorlatroAuth. It stays INITIALIZING until the listener
 * first fires.
 */
class AuthStateStore(
    auth: TorlatroAuth
) : MutableValue<AuthState> {

    @JvmField
    val mutableValue = MutableValue.create(AuthState.INITIALIZING)

    init {
        auth.registerAuthStateUpdateListener { state ->
            mutableValue.update { state }
        }
    }

    /**
     * A local update lasts only until TorlatroAuth reports its next state.
     */
    override fun update(block: (AuthState) -> AuthState): Boolean {
        return mutableValue.update(block)
    }

    override fun addObserver(observer: Observer<AuthState>) {
        mutableValue.addObserver(observer)
    }

    override fun removeObserver(observer: Observer<AuthState>) {
        mutableValue.removeObserver(observer)
    }

    override fun addObserverWithContext(observer: Observer<AuthState>, dispatcher: Dispatcher) {
        mutableValue.addObserverWithContext(observer, dispatcher)
    }
}
