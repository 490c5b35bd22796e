package com.torlatro.sdk.feature.cardreader.payment

import app.http.NetworkClientFactory
import app.observable.Observable
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.Calendar

/**
 * One of the payment handlers TransactionsManagerApi.create starts for every connected reader,
 * with the backend request dependencies CardReaderSessions takes. No file holds its reactions to
 * the reader's states (see README, "Payment model, session 5"), so it only keeps the readers it
 * was handed, one per tag, as its siblings do.
 */
class CardReaderManager2(
    private val networkClientFactory: NetworkClientFactory,
    private val appInfo: AppInfo,
    private val bluetoothConfig: BluetoothConfig,
    private val locationInfo: LocationInfo,
    private val userConfig: Observable<UserConfig>,
    private val translations: Translations,
    private val scope: Dispatcher,
    private val flow: GratuityFlow,
    private val calendar: () -> Calendar,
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
