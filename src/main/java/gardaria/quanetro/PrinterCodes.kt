package gardaria.quanetro

import app.datatypes.UInt8
import app.settings.Tariff2 as Tariff

// Tariff ids 97 to 99 are sent to the printer as 60 to 62
fun Tariff.toPrinterCode(): Byte {
    return when (id) {
        97 -> 60
        98 -> 61
        99 -> 62
        else -> id
    }.toByte()
}

fun UInt8.toTariff(): Tariff {
    return when (toInt()) {
        // Codes 60 to 62 read back as RefundTariffs's refund tariffs.
        60 -> RefundTariffs.firstRefundTariff()
        61 -> RefundTariffs.secondRefundTariff()
        62 -> RefundTariffs.thirdRefundTariff()
        else -> Tariff(toInt(), false)
    }
}
