package app.cardreader.state

import app.observable.Observer
import app.thread.Dispatcher
import card.reader.ReaderState
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import payment.state.ReaderStateMachine

/**
 * Moves each connected reader's payment on once the reader has initialized it: the transaction
 * goes back as ContinueTransaction, which the reader machines take as the transaction to run.
 */
internal class PaymentActionImpl(private val dispatcher: Dispatcher) : PaymentAction {

    private val readers = mutableMapOf<String, ReaderStateListener>()

    private val observers = mutableMapOf<String, Observer<ReaderState>>()

    override fun onReaderConnected(reader: String, model: ReaderModel, listener: ReaderStateListener) {
        val observer = Observer<ReaderState> { state ->
            if (state is ReaderStateMachine.ReaderState.TransactionInitialized) {
                listener.onEvent(PaymentAction.PaymentActionBase.ContinueTransaction(state.transaction))
            }
        }
        synchronized(this) {
            if (readers.containsKey(reader)) {
                throw AssertionError("Reader with tag '$reader' already registered")
            }
            readers[reader] = listener
            observers[reader] = observer
        }
        listener.state.addObserverWithContext(observer, dispatcher)
    }

    override fun onReaderDisconnected(reader: String) {
        val (listener, observer) = synchronized(this) { readers.remove(reader) to observers.remove(reader) }
        if (listener != null && observer != null) listener.state.removeObserver(observer)
    }
}
