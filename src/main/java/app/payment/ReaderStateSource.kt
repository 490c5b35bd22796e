/*
 * Declares the reader states as a sealed hierarchy plus a per-uid lookup whose result is nullable.
 * Most states are singletons; only TimeoutState and ResetDelayState carry a millisecond duration.
 */
package app.payment

/**
 * This interface represents a source for readers state.
 */
interface ReaderStateSource {

    sealed class ReaderState {
        object ClosedState : ReaderState()
        object IdleState : ReaderState()
        object ConnectedState : ReaderState()
        object ScanningState : ReaderState()
        class TimeoutState(
            val timeoutMillis: Long
        ) : ReaderState()

        class ResetDelayState(
            val delayMillis: Long
        ) : ReaderState()

        object PairingState : ReaderState()
        object ReadyState : ReaderState()
    }

    fun stateFor(uid: Long): ReaderState?

    companion object
}
