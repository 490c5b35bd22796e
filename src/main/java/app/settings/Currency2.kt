package app.settings

enum class Currency2 constructor(val symbol: String) {
    SWEDEN("kr");

    /**
     * A currency symbol may be at most two characters long.
     */
    init {
        // Checked for each constant when the enum loads, so a longer symbol makes the enum
        // unusable.
        if (symbol.length > 2) {
            throw IllegalArgumentException("Currency symbol is not allowed to be larger than 2")
        }
    }

    companion object {
        val defaultCurrency = SWEDEN
    }


}
