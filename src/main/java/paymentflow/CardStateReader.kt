package paymentflow

import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * One of the payment handlers TransactionsManagerApi.create starts for every connected reader. No
 * file holds its reactions to the reader's states (see README, "Payment model, session 5"), so it
 * only keeps the readers it was handed, one per tag, as its siblings do.
 */
class CardStateReader(
    private val translations: Translations,
    private val scope: Dispatcher,
) : ReaderCallback {
    private val readers = mutableMapOf<String, ReaderStateListener>()

    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        synchronized(this) {
            if (readers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            readers[tag] = listener
        }
    }

    override fun onReaderDisconnected(tag: String) {
        synchronized(this) { readers.remove(tag) }
    }
}
