package app.cardpayment.statemachine

import android.os.Build
import app.cardreader.session.ReaderController
import app.observable.Observer
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * Saves the phone itself as a TouchV1 reader once the readers manager holds a user profile and has
 * no reader under the phone's name yet; its state machine is built only then.
 */
internal class StartReaderAction(
    private val state: CardReaderState,
    private val session: ReaderController,
    private val createReader: () -> ReaderStateListener,
) : Observer<ReaderController.ReaderState> {

    override fun onEvent(event: ReaderController.ReaderState) {
        val saved = when (event) {
            is ReaderController.ReaderState.Empty -> false
            is ReaderController.ReaderState.HasReaders -> event.readersByName.containsKey(state.name)
            else -> return
        }
        if (saved) return
        val software = ReaderSoftwareInfo(Build.VERSION.SDK_INT.toLong(), Build.VERSION.RELEASE ?: "", Build.DISPLAY ?: "")
        val info = CardReaderInfo(ReaderModel.DatecsTouchV1, state.name, ReaderColor.Unknown, state.tag, Flags.fromBits(0), software)
        session.dispatch(ReaderController.ReaderEvent.Save(state.name, info, createReader()))
    }
}
