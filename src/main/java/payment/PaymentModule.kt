package payment

import android.content.Context
import app.user.SessionInfo

/** The account and context a QR feature's payments run with, bound for the feature's screens. */
class PaymentModule(val session: SessionInfo, val context: Context) {
    companion object
}

fun PaymentModule.Companion.createPaymentModule(session: SessionInfo, context: Context) = PaymentModule(session, context)
