package app.settings

/**
 * A tariff of the Gardaria meter: its number, and whether its price is fixed (given when the
 * trip starts) rather than metered.
 */
data class Tariff2(val id: Int, val isFixedPrice: Boolean)
