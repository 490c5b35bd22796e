/*
 * Declares what a card-reader session offers: an observable ConnectionState, the
 * ReaderStateListener it wraps, and one dispatch entry point for events. The factory's create
 * passes every argument through unchanged, so callers always get a CardReaderSession behind this
 * interface.
 */
package app.cardreader.session

import app.connection.ConnectionState
import app.observable.Observable
import app.thread.Dispatcher
import app.update.storage.ReaderStore
import card.reader.CardReaderInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import cardreader.update.StateChangeListener

interface CardReader {

    val state: Observable<ConnectionState>
    val reader: ReaderStateListener

    /**
     * PaymentUpdate carries a reader state to reduce, while Abort and Resume carry no data.
     */
    sealed class CardReaderEvent {
        class PaymentUpdate(val update: ReaderState) : CardReaderEvent()
        object Abort : CardReaderEvent()
        object Resume : CardReaderEvent()
    }

    fun dispatch(event: CardReaderEvent)

    companion object CardReaderFactory {

        fun create(
            deviceId: String,
            info: CardReaderInfo,
            reader: ReaderStateListener,
            store: ReaderStore,
            translations: Translations,
            observer: StateChangeListener,
            taskScheduler: Dispatcher
        ): CardReader {
            return CardReaderSession(deviceId, info, reader, store, translations, observer, taskScheduler)
        }
    }

}
