package user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The organization's settings as the user config sends them. */
@Serializable
internal data class OrganizationSettings2(
    @SerialName("CHECKOUT_ENABLED") val isCheckoutEnabled: Boolean? = null,
    @SerialName("HAS_PAYMENT_SETTINGS") val hasPaymentSettings: Boolean? = null,
    @SerialName("PAYPAL_QRC") val payPalQrc: VenmoQrcSettingsDto? = null,
    @SerialName("VENMO_QRC") val venmoQrc: VenmoQrcSettingsDto? = null,
)
