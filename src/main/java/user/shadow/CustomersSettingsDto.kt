/*
 * Serializable customers setting whose nullable enabled flag stays null when its key is absent.
 */
package user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.torlatro.sdk.core.user.shadow.CustomersSettingsDto")
internal data class CustomersSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null
)
