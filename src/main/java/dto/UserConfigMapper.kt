package dto

import com.torlatro.android.entities.UserConfig
import user.shadow.TransactionConfigDto
import user.shadow.TransactionConfigMapper
import user.shadow.UserInfoMapper
import user.shadow.UserInfoShadow

/** Maps the user config endpoint's merchant (and limits, when sent) to the SDK's UserConfig. */
internal class UserConfigMapper {
    fun map(userInfo: UserInfoShadow, transactionConfig: TransactionConfigDto? = null) = UserConfig(
        UserInfoMapper().toUserInfo(userInfo),
        TransactionConfigMapper().toTransactionConfig(transactionConfig ?: TransactionConfigDto()),
    )
}
