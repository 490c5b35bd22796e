package qrc.activation

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

/**
 * The web pages an info screen links to, per provider.
 */
class QrCodeLinks(val urls: Map<InfoLink, String>) {
    companion object {
        fun forType(type: QrcPaymentType): QrCodeLinks {
            val provider = when (type) {
                QrcPaymentType.PayPal -> "https://www.paypal.com"
                QrcPaymentType.Venmo -> "https://venmo.com"
                QrcPaymentType.Klarna -> throw IllegalArgumentException("QrCodeLinks doesn't handle Klarna yet")
            }
            return QrCodeLinks(
                mapOf(
                    InfoLink.READ_MORE to "$provider/qr-codes",
                    InfoLink.PRIVACY_TERMS to "$provider/legal/privacy",
                    InfoLink.GENERAL_TERMS to "$provider/legal/user-agreement",
                    InfoLink.PAYMENT_TERMS to "$provider/legal/payment-terms",
                )
            )
        }
    }
}
