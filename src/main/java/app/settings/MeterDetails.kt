/*
 * Carries a fuller meter breakdown with nullable string ids, status, counting mode and tariff,
 * plus total, current and paid amounts for fare, extra and tip; only the three fare amounts and
 * the current extra and tip are non-null.
 */
package app.settings

import app.datatypes.PricingMode

data class MeterDetails(
    val driverId: String?,
    val shiftId: String?,
    val startTripId: String?,
    val currentTripId: String?,
    val meterStatus: MeterStatus,
    val countingMode: PricingMode?,
    val tariffName: Int,
    val tariffNumber: Int?,
    val totalFare: Money,
    val currentFare: Money,
    val paidFare: Money,
    val totalExtra: Money?,
    val currentExtra: Money,
    val paidExtra: Money?,
    val totalTip: Money?,
    val currentTip: Money,
    val paidTip: Money?,
    val usedTariffs: List<Any>
)
