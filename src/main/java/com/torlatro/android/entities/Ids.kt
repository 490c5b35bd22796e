package com.torlatro.android.entities

import kotlinx.serialization.Serializable

/**
 * Currencies the payment account can use (ISO 4217 codes).
 */
@Serializable
enum class CurrencyId { USD, EUR, GBP, SEK, NOK, DKK, CHF, PLN, BRL, MXN }

/**
 * Countries the payment account can be in (ISO 3166 alpha-2).
 */
@Serializable
enum class CountryId { US, GB, SE, NO, DK, FI, DE, FR, ES, IT, NL, BE, AT, CH, PL, BR, MX }

/**
 * A time-zone id such as "Europe/Stockholm".
 */
@Serializable
@JvmInline
value class TimeZoneId(val id: String)

@Serializable
enum class TaxationMode { INCLUSIVE, EXCLUSIVE }

@Serializable
enum class TaxationType { VAT, SALES_TAX, NONE }

@Serializable
enum class TssOptInOut { OPT_IN, OPT_OUT }

/**
 * The payment methods an account can have enabled; [value] is the backend's code.
 */
enum class PaymentType(val value: String) {
    CARD("CARD"),
    PAYPAL("PAYPAL_QRC"),
    VENMO("VENMO_QRC"),
    UNKNOWN("UNKNOWN"),
}
