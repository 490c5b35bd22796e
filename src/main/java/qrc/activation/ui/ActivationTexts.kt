package qrc.activation.ui

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import qrc.R

/** The PayPal activation sheet's product name. */
object ActivationTexts {
    val productName = R.string.qrc_activation_product
}

/** The tag the PayPal QR feature binds its activation services under. */
internal object RefundsManager {
    fun key() = QrcPaymentType.PayPal.toString()
}
