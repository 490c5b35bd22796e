package app.datatypes

import app.settings.Money
import gardaria.messages.DecimalPlaces

/**
 * Converts a nullable amount to Money, treating null the same as 0.
 */
infix fun Int?.toMoney(decimalDigits: DecimalPlaces) =
    if (this == null || this == 0) Money(decimalDigits.moneyToBigDecimal(0)) else Money(decimalDigits.moneyToBigDecimal(this))
