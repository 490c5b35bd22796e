package app.settings

/** One extra charged with a payment: its label, its price and the VAT in it (rate in percent). */
data class Extra(val label: String, val price: Money, val vatRate: Int, val vatAmount: Money)
