package user.shadow

import com.torlatro.android.entities.CurrencyId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Transaction limits by currency and payment type, the amount and the supported readers, as sent. */
@Serializable
internal data class TransactionConfigDto(
    @SerialName("ENTRIES") val entries: Map<CurrencyId, Map<String, TransactionConfigEntryShadow>>? = null,
    @SerialName("AMOUNT") val amount: Long? = null,
    @SerialName("TYPES") val types: Set<String>? = null,
)
