package sdk

import android.content.Context
import app.user.SessionInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import qrc.R
import qrc.activation.QrCodeLinks
import settings.ActivationConfig

/** The provider, context and account of a QR feature: what its activation screen shows. */
class QrcActivationConfig(val type: QrcPaymentType, val context: Context, val session: SessionInfo) : ActivationConfig {
    override fun firstStepText() =
        if (type == QrcPaymentType.Venmo) R.string.qrc_activation_step_one_venmo else R.string.qrc_activation_step_one_paypal

    override fun lastStepText() = R.string.qrc_activation_step_four

    override fun activationName() = type.toString()

    override fun urls() = QrCodeLinks.forType(type).urls

    companion object
}

fun QrcActivationConfig.Companion.create(type: QrcPaymentType, context: Context, session: SessionInfo) = QrcActivationConfig(type, context, session)
