package app.cardpayment

/** The tipping style a payment asks for; Default keeps the merchant's configured style. */
enum class GratuityMode {
    None, Default, Amount, Percentage
}
