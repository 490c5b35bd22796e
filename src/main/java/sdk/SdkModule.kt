package sdk

import android.content.Context
import app.user.SessionInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

/** The provider, context and account of a QR feature, bound for its screens. */
class SdkModule(val type: QrcPaymentType, val context: Context, val session: SessionInfo) {
    companion object
}

fun SdkModule.Companion.createSdkModule(type: QrcPaymentType, context: Context, session: SessionInfo) = SdkModule(type, context, session)
