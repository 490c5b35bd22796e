package repository

import com.torlatro.sdk.core.permission.Prerequisite
import lifecycle.Service2
import requirements.RequirementsManager

/**
 * Checks a screen's prerequisites; PermissionModule is the one the launcher registers.
 */
interface RequirementsRepository : Service2 {
    /**
     * The prerequisites that are still unmet, in priority order.
     */
    suspend fun checkApprovedPermissions(prerequisites: List<Prerequisite>): List<Prerequisite>

    /**
     * The store of the answers the user gave to permission requests.
     */
    fun getRequirementsManager(): RequirementsManager
}
