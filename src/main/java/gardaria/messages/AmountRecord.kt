package gardaria.messages

import app.datatypes.Activity2
import app.datatypes.BinaryValue
import app.datatypes.PricingMode
import app.datatypes.SimpleCommand
import app.datatypes.TaxiState
import app.datatypes.UInt8
import app.settings.Meter
import gardaria.quanetro.toTariff
import app.datatypes.toMoney

class AmountRecord protected constructor() : SimpleCommand(null) {

    companion object {

    }

    val prior: UInt8? = null
        get() = field!!

    val secondary: BinaryValue? = null
        get() = field!!

    val tertiary: BinaryValue? = null
        get() = field!!

    val meter: TaxiState? = null
        get() = field!!

    val tariff: PricingMode? = null
        get() = field!!

    val descriptor: Activity2? = null
        get() = field!!

    val next: UInt8? = null
        get() = field!!

    /**
     * Unlike the guarded fields, amount reads 0 when never set.
     */
    @Suppress("PropertyName")
    val amount: Long = 0

    /**
     * amount.toInt() keeps only the low 32 bits, so 4294967297 becomes 1. The message id is the
     * record's sequence number, so later records order after earlier ones.
     */
    fun toRecord(decimalDigits: DecimalPlaces): Meter {
        return Meter(
            status = meter!!.toMeterStatus(),
            tariff = next!!.toTariff(),
            farePrice = amount.toInt().toMoney(decimalDigits),
            extraPrice = secondary!!.intValue().toMoney(decimalDigits),
            tipPrice = tertiary!!.intValue().toMoney(decimalDigits),
            countingMode = tariff!!,
            messageId = sequenceNumber
        )
    }

}
