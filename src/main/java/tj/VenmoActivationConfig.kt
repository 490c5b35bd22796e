package tj

import android.content.Context
import app.user.SessionInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import sdk.QrcActivationConfig
import settings.ActivationConfig

/** The provider, context and account of the Venmo QR feature: what its activation screen shows. */
class VenmoActivationConfig(type: QrcPaymentType, context: Context, session: SessionInfo) :
    ActivationConfig by QrcActivationConfig(type, context, session) {
    companion object
}

fun VenmoActivationConfig.Companion.create(type: QrcPaymentType, context: Context, session: SessionInfo) = VenmoActivationConfig(type, context, session)
