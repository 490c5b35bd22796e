package qrcmodule

import android.content.Context
import app.user.SessionInfo

/** The account and context of the PayPal QR feature, bound for its screens. */
class PayPalQrcModule(val session: SessionInfo, val context: Context) {
    companion object
}

fun PayPalQrcModule.Companion.createPayPalQrcModule(session: SessionInfo, context: Context) = PayPalQrcModule(session, context)
