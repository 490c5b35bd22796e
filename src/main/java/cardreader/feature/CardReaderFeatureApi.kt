package cardreader.feature

import analytics.Analytics
import bluetooth.DeviceController
import card.reader.Translations
import cardreader.pairing.ReaderSessionModule
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi

/** The card-reader feature's running parts that its screens reach through CardReaderFeature.container. */
interface CardReaderFeatureApi {
    val host: Translations
    val navigation: DeviceController
    val terminal: ReaderSessionModule
    val ui: Analytics
    val payment: TransactionsManagerApi
}
