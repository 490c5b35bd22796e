package qrc.preferences

import android.content.Context
import android.content.SharedPreferences
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

/**
 * Whether the QR info screen is still to be shown to this merchant: set until it has been shown once.
 */
class QrPreferences(private val preferences: SharedPreferences, private val key: String) {

    fun isFlagSet(): Boolean = preferences.getBoolean(key, true)

    fun setFlag(value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    companion object {
        fun create(context: Context, type: QrcPaymentType) =
            QrPreferences(context.getSharedPreferences("qrc-preferences", Context.MODE_PRIVATE), "show-info-$type")
    }
}
