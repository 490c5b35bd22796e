/*
 * Holds one decoded transaction config entry: optional amount bounds and a pattern string under
 * upper-case keys, each null when missing.
 */
package user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.torlatro.sdk.core.user.shadow.TransactionConfigEntryShadow")
internal data class TransactionConfigEntryShadow(
    @SerialName("MIN_TRANSACTION_AMOUNT")
    val minTransactionAmount: Long? = null,
    @SerialName("MAX_TRANSACTION_AMOUNT")
    val maxTransactionAmount: Long? = null,
    @SerialName("CARD_HOLDER_ENTRY_PAN_REGEX")
    val cardHolderEntryPanRegex: String? = null,
)
