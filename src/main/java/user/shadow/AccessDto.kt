/*
 * Holds the access values as a serializable record with upper-case keys and one nullable string
 * per area; any key missing from the input decodes as null.
 */
package user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name sets the type's descriptor name, not the field keys.
 */
@Serializable
@SerialName("com.torlatro.sdk.core.user.shadow.AccessDto")
internal data class AccessDto(
    @SerialName("EMONEY")
    val eMoney: String? = null,
    @SerialName("API_MERCHANT_DBA_DATA")
    val apiMerchantDbaData: String? = null,
    @SerialName("API_ORGANIZATION")
    val apiOrganization: String? = null,
    @SerialName("INVOICE")
    val invoice: String? = null,
    @SerialName("CASH_REGISTER")
    val cashRegister: String? = null,
    @SerialName("LIBRARY")
    val library: String? = null,
    @SerialName("ACCOUNT_SETTINGS")
    val accountSettings: String? = null,
    @SerialName("EXTENDED_REPORT_INSIGHTS")
    val extendedReportInsights: String? = null,
)
