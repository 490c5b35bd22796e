package app.qrc.payment

import app.ui.feedback.CompletionFragment
import app.ui.feedback.ItemCount
import app.ui.feedback.Position
import app.ui.feedback.Range
import app.ui.feedback.ScreenConfig
import androidx.fragment.app.activityViewModels
import feedback.ResultStrings
import qrc.R

/** The PayPal QR screens' toolbar: title and close button. */
object ActiveObservers {
    fun create() = Range(R.string.qr_payment_title, R.string.qrc_close)
}

/** The texts of a failed PayPal QR payment. */
object QrCardStrings {
    fun create() = ResultStrings()
}

/** The text under the PayPal QR code. */
object ReceiptImageConfigs {
    fun create() = Position(R.string.qrc_scan_to_pay)
}

/** The PayPal status texts once the code is scanned. */
object TipConfigs {
    fun create() = ScreenConfig(R.string.qrc_scanned, R.string.qrc_authorizing)
}

/** A completed PayPal QR payment; the screen finishes once its check mark is drawn. */
class SuccessFragment : CompletionFragment() {
    private val viewModel by activityViewModels<QrcPaymentViewModel>()

    override val content = ItemCount(R.string.qrc_payment_completed)

    override fun onCompletionAnimationEnd() = viewModel.onPaymentFinished()
}
