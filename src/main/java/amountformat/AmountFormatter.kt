package amountformat

import amount.OttoAmount
import app.ui.attrs2.Alignment
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats an amount in the currency's minor units (cents) for the locale: as one text, or as the
 * currency symbol and the number apart (with the side the symbol stands on).
 */
class AmountFormatter private constructor(private val currency: Currency, private val locale: Locale, private val decimals: Boolean = true) {

    private fun numberFormat(): NumberFormat = NumberFormat.getCurrencyInstance(locale).apply {
        currency = this@AmountFormatter.currency
        maximumFractionDigits = if (decimals) this@AmountFormatter.currency.defaultFractionDigits.coerceAtLeast(0) else 0
        minimumFractionDigits = maximumFractionDigits
    }

    private fun major(amount: Long) = BigDecimal.valueOf(amount, currency.defaultFractionDigits.coerceAtLeast(0))

    fun format(amount: Long): CharSequence = numberFormat().format(major(amount))

    fun formatParts(amount: Long): OttoAmount {
        val format = numberFormat() as DecimalFormat
        val symbol = currency.getSymbol(locale)
        val symbolFirst = format.toPattern().trimStart('-').startsWith('\u00a4')
        format.positivePrefix = ""
        format.positiveSuffix = ""
        format.negativePrefix = ""
        format.negativeSuffix = ""
        return OttoAmount(symbol, format.format(major(amount).abs()), if (symbolFirst) Alignment.START else Alignment.END, amount < 0)
    }

    class Builder {
        private var currency: Currency? = null
        private var locale: Locale = Locale.getDefault()
        private var decimals = true

        fun currency(currency: Currency) = apply { this.currency = currency }
        fun locale(locale: Locale) = apply { this.locale = locale }
        /** Whole major units only, for the big amount of an entry that steps in major units. */
        fun hideDecimals() = apply { decimals = false }
        fun build() = AmountFormatter(requireNotNull(currency) { "currency must be set" }, locale, decimals)
    }
}
