/*
 * Serializable invoice settings with nullable enabled and checkoutEnabled flags, each left null
 * when its key is missing from the input.
 */
package user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.torlatro.sdk.core.user.shadow.InvoiceSettingsDto")
internal data class InvoiceSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null
)
