package amount

import app.ui.attrs2.Alignment

/** A formatted amount as OttoTotalAmountComponent shows it: currency text, amount text and where the currency stands. */
data class OttoAmount(
    val currency: String,
    val amount: String,
    val alignment: Alignment,
    val isNegative: Boolean
)
