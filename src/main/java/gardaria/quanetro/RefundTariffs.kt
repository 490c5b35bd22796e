package gardaria.quanetro

import app.settings.Tariff2

/**
 * The meter's three refund tariffs (97 to 99): a refund is a fixed amount, so their price is
 * fixed.
 */
object RefundTariffs {
    fun firstRefundTariff() = Tariff2(97, true)

    fun secondRefundTariff() = Tariff2(98, true)

    fun thirdRefundTariff() = Tariff2(99, true)
}
