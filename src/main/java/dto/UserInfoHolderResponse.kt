package dto

import kotlinx.serialization.Serializable
import user.shadow.TransactionConfigDto
import user.shadow.UserInfoShadow

/** The user config endpoint's answer: the merchant and the transaction limits. */
@Serializable
internal class UserInfoHolderResponse(
    val userInfo: UserInfoShadow,
    val transactionConfig: TransactionConfigDto? = null,
)
