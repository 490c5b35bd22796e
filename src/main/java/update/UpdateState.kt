package update

import card.reader.ReaderState

/** A connected reader whose mandatory software update runs: in progress, failed, or restarting the reader. */
interface UpdateState : ReaderState.Connected {
    interface InProgress : UpdateState
    interface Failed : UpdateState {
        val reason: UpdateError
    }
    interface Restarting : UpdateState
}
