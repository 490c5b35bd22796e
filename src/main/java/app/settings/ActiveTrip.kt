/*
 * Pairs an integer trip id with a Meter reading.
 */
package app.settings

data class ActiveTrip(val id: Int, val meter: Meter)
