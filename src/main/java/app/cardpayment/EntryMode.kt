package app.cardpayment

/** How the card was read. */
enum class EntryMode {
    Chip, Contactless, Magstripe
}
