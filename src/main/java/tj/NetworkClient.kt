package tj

import android.content.Context
import app.user.SessionInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

/** The provider, context and account of the Venmo QR feature, bound for its screens. */
class NetworkClient(val type: QrcPaymentType, val context: Context, val session: SessionInfo) {
    companion object
}

fun NetworkClient.Companion.create(type: QrcPaymentType, context: Context, session: SessionInfo) = NetworkClient(type, context, session)
