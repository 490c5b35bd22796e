/*
 * Holds one meter reading: its status, an optional tariff, separate fare, extra and tip amounts,
 * counting mode and a message id, with details null by default; toString labels messageId as
 * messageID.
 */
package app.settings

import app.datatypes.PricingMode

data class Meter(
    val status: MeterStatus,
    val tariff: Tariff2?,
    val farePrice: Money,
    val extraPrice: Money,
    val tipPrice: Money,
    val countingMode: PricingMode,
    val details: MeterDetails? = null,
    val messageId: Int
) {

    override fun toString(): String {
        return "Meter(status=$status, tariff=$tariff, farePrice=$farePrice, extraPrice=$extraPrice, tipPrice=$tipPrice, countingMode=$countingMode, details=$details, messageID=$messageId)"
    }
}
