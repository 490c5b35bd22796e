package app.shift

/** The texts of the extras block on a receipt: its header, the VAT label and the total label. */
class ExtrasLabels(val header: String, val subheader: String, val totalLabel: String)
