package util

import tipping.R
import java.util.Currency

/** Plural strings that spell out an amount for screen readers: per currency, the whole part's and the fraction's, by plural category. */
object CurrencyPlurals {
    fun resourcesByCurrency(): Map<Currency, Pair<Map<String, Int>, Map<String, Int>>> = mapOf(
        Currency.getInstance("EUR") to Pair(
            mapOf("one" to R.string.amount_euro_one, "other" to R.string.amount_euro_other),
            mapOf("one" to R.string.amount_cent_one, "other" to R.string.amount_cent_other)
        ),
        Currency.getInstance("USD") to Pair(
            mapOf("one" to R.string.amount_dollar_one, "other" to R.string.amount_dollar_other),
            mapOf("one" to R.string.amount_cent_one, "other" to R.string.amount_cent_other)
        )
    )
}
