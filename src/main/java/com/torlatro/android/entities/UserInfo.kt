package com.torlatro.android.entities

import java.math.BigDecimal

/**
 * Access levels of the account's areas, as the backend names them.
 */
data class Access(
    val eMoney: String?,
    val apiMerchantDbaData: String?,
    val apiOrganization: String?,
    val invoice: String?,
    val cashRegister: String?,
    val library: String?,
    val accountSettings: String?,
    val extendedReportInsights: String?,
)

data class OrganizationSettings(
    val isCheckoutEnabled: Boolean,
    val hasPaymentSettings: Boolean,
    val payPalQrcSettings: QrcSettings? = null,
    val venmoQrcSettings: QrcSettings? = null,
)

/** A tax code the merchant may use. */
data class TaxCode(val code: String, val label: String?, val percentage: BigDecimal?)

/** A QR-code payment provider's settings of the organization. */
data class QrcSettings(val isEnabled: Boolean?, val isCheckoutEnabled: Boolean?)

/**
 * The signed-in merchant as the payment backend describes it.
 */
data class UserInfo(
    val publicName: String?,
    val username: String?,
    val organizationName: String?,
    val ownerAccount: Boolean,
    val timeZoneId: TimeZoneId,
    val cashDenominators: List<Long>,
    val currency: CurrencyId,
    val cashRegisterOpen: Boolean,
    val hasCashRegister: Boolean,
    val cashRegisterAdmin: Boolean,
    val emailAddress: String?,
    val imageUrlTemplate: String?,
    val usesVat: Boolean,
    val defaultVatPercentage: BigDecimal,
    val allowedVATPercentages: List<BigDecimal>,
    val defaultTaxCode: String?,
    val vatNumber: String?,
    val cashDenominatorRoundingHint: Long,
    val countryCallingCode: Int,
    val terminalLocale: String,
    val countryId: CountryId,
    val betaFeatures: Set<String>,
    val features: Set<String>,
    val access: Access?,
    val organizationSettings: OrganizationSettings?,
    val userUUID: String,
    val organizationUUID: String,
    val needKyc: Boolean,
    val needDocUpload: Boolean,
    val showAdvance: Boolean,
    val enabledPaymentTypes: List<PaymentType>,
    val isGetStartedList: Boolean,
    val gratuityAmountMaxPercentage: String?,
    val manualAppEvents: Map<String, String>?,
    val taxationMode: TaxationMode?,
    val taxationType: TaxationType?,
    val isReturnsFeatureOn: Boolean?,
    val availableTaxCodes: List<TaxCode> = emptyList(),
) {
    /** The merchant's time zone (the payment requests' GMT offset is taken in it). */
    val timeZone: java.util.TimeZone get() = java.util.TimeZone.getTimeZone(timeZoneId.id)
}
