/*
 * Turns ReaderController states into the presenter's own ReaderState, which starts Idle. Initial
 * and Paused map to Finished, NoUserProfile and Loading to Idle, and Empty to an empty command
 * list. HasReaders builds one ReaderSnapshot per listed reader through buildItems.
 */
package app.cardreader.session

import app.cardpayment.ReaderSnapshot
import app.connection.ConnectionState
import app.observable.MutableValue
import card.reader.Result2
import com.torlatro.sdk.feature.cardreader.payment.ReaderStateHolder.ReaderState

class PaymentPresenter : CardReaderPresenter {

    private val stateHolder = MutableValue.create<ReaderState>(ReaderState.Idle)

    override val state: MutableValue<ReaderState>
        get() = stateHolder

    override fun onEvent(readerState: ReaderController.ReaderState) {
        stateHolder.update { reduce(it, readerState) }
    }

    private fun buildItems(state: ReaderController.ReaderState.HasReaders): List<ReaderSnapshot> {
        // Drops Disconnected readers with keepAlive and Connected ones with secure set, then any
        // reader whose id has no entry in readersByName, pairing each survivor with its listener.
        val readers = state.readers
            .filter { !(it is ConnectionState.Disconnected && it.keepAlive) }
            .filter { !(it is ConnectionState.Connected && it.secure) }
            .mapNotNull { readerState ->
                val reader = state.readersByName[readerState.id]
                if (reader != null) {
                    reader.reader to readerState
                } else {
                    null
                }
            }

        // Connected readers keep their session and a true flag. Others get Absent and a flag that
        // is true only for Sleeping, so a plain Disconnected gives false.
        return readers.map { (listener, state) ->
            if (state is ConnectionState.Connected) {
                ReaderSnapshot(
                    state.id,
                    state.config,
                    state.session,
                    true,
                    listener
                )
            } else {
                ReaderSnapshot(
                    state.id,
                    state.config,
                    Result2.Absent,
                    state is ConnectionState.Sleeping,
                    listener
                )
            }
        }
    }

    fun reduce(current: ReaderState, readerState: ReaderController.ReaderState): ReaderState {
        return when (readerState) {
            is ReaderController.ReaderState.Initial,
            is ReaderController.ReaderState.Paused -> ReaderState.Finished
            is ReaderController.ReaderState.NoUserProfile,
            is ReaderController.ReaderState.Loading -> ReaderState.Idle
            is ReaderController.ReaderState.Empty -> ReaderState.Commands(emptyList())
            is ReaderController.ReaderState.HasReaders -> ReaderState.Commands(buildItems(readerState))
        }
    }
}
