package activation

import android.content.Context
import android.content.SharedPreferences

/**
 * Whether the merchant has QR payments switched on, per organization, kept in the feature's own
 * preferences. An activated organization has them on until the merchant turns them off.
 */
class ActivationRepository(private val preferences: SharedPreferences) {

    fun isActivated(organizationUuid: String): Boolean = preferences.getBoolean(organizationUuid, true)

    /** Stores the merchant's choice and returns it. */
    fun isActivated(organizationUuid: String, enabled: Boolean): Boolean {
        preferences.edit().putBoolean(organizationUuid, enabled).apply()
        return enabled
    }

    companion object {
        fun create(context: Context, name: String) =
            ActivationRepository(context.getSharedPreferences(name, Context.MODE_PRIVATE))
    }
}
