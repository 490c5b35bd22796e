/*
 * Holds a user's account, organization, cash-register, tax and feature settings as one
 * kotlinx.serialization data class, with each property bound to an upper-snake-case key through
 * @SerialName. Decoding maps those keys onto the constructor parameters. Only timeZoneId and
 * userUUID have no default, so a payload without either key fails to decode. Every other property
 * defaults to null, which means "absent" and not false or empty. TaxCode, AccessDto and
 * OrganizationSettings2 are nested serializable values decoded from their own keys. isNeedKyc and
 * isNeedDocUpload are var, so they can change after decoding, while all other fields stay fixed.
 */
package user.shadow

import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TaxationMode
import com.torlatro.android.entities.TaxationType
import com.torlatro.android.entities.TimeZoneId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.torlatro.sdk.core.user.shadow.UserInfoShadow")
internal data class UserInfoShadow(
    @SerialName("PUBLIC_NAME") val publicName: String? = null,
    @SerialName("USER_FULL_NAME") val username: String? = null,
    @SerialName("ORGANIZATION_NAME") val organizationName: String? = null,
    @SerialName("IS_OWNER_ACCOUNT") val isOwnerAccount: Boolean? = null,
    @SerialName("TIME_ZONE_ID") val timeZoneId: TimeZoneId,
    @SerialName("CASH_DENOMINATORS") val cashDenominators: List<Long>? = null,
    @SerialName("CURRENCY") val currency: CurrencyId? = null,
    @SerialName("IS_CASH_REGISTER_OPEN") val isCashRegisterOpen: Boolean? = null,
    @SerialName("HAS_CASH_REGISTER") val hasCashRegister: Boolean? = null,
    @SerialName("IS_CASH_REGISTER_ADMIN") val isCashRegisterAdmin: Boolean? = null,
    @SerialName("EMAIL_ADDRESS") val emailAddress: String? = null,
    @SerialName("IMAGE_URL_TEMPLATE") val imageUrlTemplate: String? = null,
    @SerialName("USES_VAT") val isUsesVat: Boolean? = null,
    @SerialName("DEFAULT_VAT_PERCENTAGE") val defaultVatPercentage: Double? = null,
    @SerialName("ALLOWED_VAT_PERCENTAGES") val allowedVATPercentages: List<Double>? = null,
    @SerialName("TAX_CODES") val availableTaxCodes: List<TaxCode>? = null,
    @SerialName("DEFAULT_TAX_CODE") val defaultTaxCode: String? = null,
    @SerialName("VAT_NUMBER") val vatNumber: String? = null,
    @SerialName("CASH_DENOMINATOR_ROUNDING_HINT") val cashDenominatorRoundingHint: Long? = null,
    @SerialName("COUNTRY_CALLING_CODE") val countryCallingCode: Int? = null,
    @SerialName("TERMINAL_LOCALE") val terminalLocale: String? = null,
    @SerialName("COUNTRY_ID") val countryId: String? = null,
    @SerialName("BETA_FEATURES") val betaFeatures: Set<String>? = null,
    @SerialName("FEATURES") val features: Set<String>? = null,
    @SerialName("ACCESS") val access: AccessDto? = null,
    @SerialName("ORGANIZATION_SETTINGS") val organizationSettings: OrganizationSettings2? = null,
    @SerialName("USER_UUID") val userUUID: String,
    @SerialName("ORGANIZATION_UUID") val organizationUUID: String? = null,
    @SerialName("NEED_KYC") var isNeedKyc: Boolean? = null,
    @SerialName("NEEDS_DOC_UPLOAD") var isNeedDocUpload: Boolean? = null,
    @SerialName("SHOW_ADVANCE") val isShowAdvance: Boolean? = null,
    @SerialName("ENABLED_PAYMENT_TYPES") val enabledPaymentTypes: List<String>? = null,
    @SerialName("HAS_GET_STARTED_LIST") val isGetStartedList: Boolean? = null,
    @SerialName("GRATUITY_AMOUNT_MAX_PERCENTAGE") val gratuityAmountMaxPercentage: String? = null,
    @SerialName("MANUAL_APP_EVENTS") val manualAppEvents: Map<String, String>? = null,
    @SerialName("TAXATION_MODE") val taxationMode: TaxationMode? = null,
    @SerialName("TAXATION_TYPE") val taxationType: TaxationType? = null,
    @SerialName("REFUNDS_ENABLED") val refundsEnabled: Boolean? = null,
)
