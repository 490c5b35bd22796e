package requirements

import android.content.Context
import com.torlatro.sdk.core.permission.Prerequisite

/**
 * Remembers which runtime permissions the user has already answered. Once every permission of a
 * prerequisite has been answered, asking again shows no system dialog, so the screen sends the
 * user to the app's settings instead.
 */
class RequirementsManager private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("torlatro_permission_requests", Context.MODE_PRIVATE)

    fun isGranted(permission: Prerequisite.Permission): Boolean =
        permission.permissions.all { prefs.contains(it) }

    fun saveResults(results: Map<String, Boolean>) {
        prefs.edit().apply { results.forEach { (name, granted) -> putBoolean(name, granted) } }.apply()
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = RequirementsManager(context.applicationContext ?: context)
    }
}
