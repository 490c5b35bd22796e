/*
 * Watches connected Datecs readers and logs when a transaction stage is left for a disconnect-type
 * state. On connect, the registry creates one monitor per reader tag under a lock and subscribes
 * it to that reader's state stream on the stateCapacity dispatcher. On disconnect it removes the
 * monitor and unsubscribes it. Each monitor keeps a small state: authorization, PIN entry and
 * validation mark it active, and the next disconnect-type state logs the stage it was in, then
 * returns it to idle.
 */
package app.cardpayment

import app.logging.Logger2
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import payment.state.ReaderStateMachine
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import lifecycle.ServiceException

class DatecsReaderRegistry(private val stateCapacity: Dispatcher) : ReaderCallback {

    /**
     * Keyed by reader tag and guarded by synchronized(this); attach and detach run outside the
     * lock.
     */
    private val trackers: MutableMap<String, ReaderTransactionMonitor> = mutableMapOf()

    override fun onReaderConnected(tag: String, model: ReaderModel, config: ReaderStateListener) {
        // Other models are ignored, so no monitor exists for their tags and a later disconnect
        // finds nothing to detach.
        val isDatecs = model == ReaderModel.DatecsV1 || model == ReaderModel.DatecsV2 || model == ReaderModel.DatecsTouchV1
        if (!isDatecs) return
        val tracker = synchronized(this) {
            // A duplicate tag throws, and the first monitor stays registered and subscribed.
            if (trackers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderTransactionMonitor(model, config).also { trackers[tag] = it }
        }
        tracker.attach(stateCapacity)
    }

    override fun onReaderDisconnected(tag: String) {
        val tracker = synchronized(this) {
            trackers.remove(tag)
        }
        // Null when the tag was never registered, such as for a non-Datecs reader, so nothing is
        // detached.
        tracker?.detach()
    }

    class ReaderTransactionMonitor(
        private val model: ReaderModel,
        private val config: ReaderStateListener,
        private val logger: Logger2 = Logger2.create("ReaderTransactionMonitor")
    ) {

        private val monitorName = "DisconnectOnTx"

        private var state: MonitorState = MonitorState.Idle

        fun attach(dispatcher: Dispatcher) {
            config.state.addObserverWithContext(listener, dispatcher)
        }

        fun detach() {
            config.state.removeObserver(listener)
        }

        private val listener: Observer<ReaderState> = object : Observer<ReaderState> {
            override fun onEvent(readerState: ReaderState) {
                // The first matching branch wins; Ready leaves the state as it is, and any other
                // unlisted state resets to idle without logging.
                when {
                    readerState is ReaderStateMachine.ReaderState.TransactionAuthRequired -> markAuthorizing()
                    readerState is ReaderStateMachine.ReaderState.PinEntrance -> startPinEntry()
                    readerState is ReaderStateMachine.ReaderState.TransactionValidating -> startValidating()
                    readerState is ReaderState.Declined -> logDisconnect("Sleeping")
                    readerState is ReaderState.Processing -> logDisconnect("Disconnected")
                    readerState is ReaderState.Waiting -> logDisconnect("Disconnecting")
                    readerState is ReaderState.Reset -> logDisconnect("Invalid")
                    readerState is ReaderState.Approved -> logDisconnect("FallingInSleep")
                    readerState !is ReaderState.Ready -> resetState()
                }
            }
        }

        private fun markAuthorizing() {
            state = MonitorState.Active("Authorizing")
        }

        /**
         * Example: after PinEntrance, a Waiting state logs "[model]PinEntrance -> Disconnecting"
         * and goes idle; when already idle, it only resets.
         */
        private fun logDisconnect(newState: String) {
            val current = state
            if (current is MonitorState.Active) {
                logger.d("Reader disconnected during tx", ServiceException(monitorName, "[" + model + "]" + current.name + " -> " + newState))
            }
            state = MonitorState.Idle
        }

        private fun resetState() {
            state = MonitorState.Idle
        }

        private fun startPinEntry() {
            state = MonitorState.Active("PinEntrance")
        }

        private fun startValidating() {
            state = MonitorState.Active("Validating")
        }
    }

    sealed class MonitorState {

        object Idle : MonitorState()

        class Active(val name: String) : MonitorState()
    }
}
