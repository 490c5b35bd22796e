package app.cardpayment.statemachine

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Whether this phone can itself be the card reader (TouchV1: cards tapped on the phone's NFC).
 */
class CardReaderState private constructor(val isAvailable: Boolean) {

    /** The phone's name as a reader: the TouchV1 machine's and the saved reader's name. */
    val name: String = Build.MODEL ?: "TouchV1"

    /** The token of the reader session the phone's reader reports under. */
    val tag: String = "touch:$name"

    companion object {
        fun create(context: Context): CardReaderState =
            CardReaderState(context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC))
    }
}
