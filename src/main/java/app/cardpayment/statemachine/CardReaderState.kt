package app.cardpayment.statemachine

import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether this phone can itself be the card reader (TouchV1: cards tapped on the phone's NFC).
 */
class CardReaderState private constructor(val isAvailable: Boolean) {

    companion object {
        fun create(context: Context): CardReaderState =
            CardReaderState(context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC))
    }
}
