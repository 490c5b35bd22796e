package qrc.payment.ui

import app.ui.feedback.ItemCount
import app.ui.feedback.Position
import app.ui.feedback.Range
import app.ui.feedback.ScreenConfig
import feedback.ResultStrings
import qrc.R

/** The texts of a failed Venmo QR payment. */
object AppPaths {
    fun resultStrings() = ResultStrings()
}

/** The text under the Venmo QR code. */
object QrcInfoConfigProvider {
    fun create() = Position(R.string.qrc_scan_to_pay)
}

/** The Venmo QR screens' toolbar: title and close button. */
object RootStringsProvider {
    fun create() = Range(R.string.qr_payment_title, R.string.qrc_close)
}

/** The title of a completed Venmo QR payment. */
object CompletionContentProvider {
    fun content() = ItemCount(R.string.qrc_payment_completed)
}

/** The Venmo status texts once the code is scanned. */
object QrcConfigProvider {
    fun create() = ScreenConfig(R.string.qrc_scanned, R.string.qrc_authorizing)
}
