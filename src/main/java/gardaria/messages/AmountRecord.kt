package gardaria.messages

import app.datatypes.Activity2
import app.datatypes.BinaryValue
import app.datatypes.PricingMode
import app.datatypes.SimpleCommand
import app.datatypes.TaxiState
import app.datatypes.UInt8
import app.dispatch.FieldSpec
import app.settings.Meter
import gardaria.quanetro.toTariff
import app.datatypes.toMoney

/** The meter's reading ("SB"), on the wire in its fields' order: the amounts as 8 digits, the states one byte each. */
class AmountRecord protected constructor(
    prior: UInt8?,
    @FieldSpec(bytes = 8) secondary: BinaryValue?,
    @FieldSpec(bytes = 8) tertiary: BinaryValue?,
    meter: TaxiState?,
    tariff: PricingMode?,
    descriptor: Activity2?,
    next: UInt8?,
) : SimpleCommand("SB") {

    companion object {

    }

    val prior: UInt8? = prior
        get() = field!!

    val secondary: BinaryValue? = secondary
        get() = field!!

    val tertiary: BinaryValue? = tertiary
        get() = field!!

    val meter: TaxiState? = meter
        get() = field!!

    val tariff: PricingMode? = tariff
        get() = field!!

    val descriptor: Activity2? = descriptor
        get() = field!!

    val next: UInt8? = next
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
