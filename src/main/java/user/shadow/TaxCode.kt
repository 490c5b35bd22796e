package user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One tax code the merchant may use, as the user config sends it. */
@Serializable
internal data class TaxCode(
    @SerialName("CODE") val code: String,
    @SerialName("LABEL") val label: String? = null,
    @SerialName("PERCENTAGE") val percentage: Double? = null,
)
