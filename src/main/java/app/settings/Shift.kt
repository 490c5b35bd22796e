package app.settings

import java.util.Date

/** A shift as the Gardaria meter reports it: its driver, and when it closed (null while open). */
interface Shift {
    val driverId: Int
    val endDate: Date?
}
