/*
 * Holds a driver's shift on one vehicle and fulfils Shift through driverId and endDate; endDate
 * may be null while startDate may not.
 */
package app.settings

import java.util.Date

data class DefaultShift(
        val id: Int,
        val vehicleID: String,
        override val driverId: Int,
        val startDate: Date,
        override val endDate: Date?
) : app.settings.Shift {
    override fun toString(): String {
        return "DefaultShift(id=$id, vehicleID=$vehicleID, driverID=$driverId, startDate=$startDate, endDate=$endDate)"
    }
}
