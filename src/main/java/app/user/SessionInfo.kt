package app.user

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserInfo
import auth.Session
import kotlinx.coroutines.flow.Flow
import lifecycle.Service2

/**
 * The signed-in merchant's account as the SDK's services read it.
 */
interface SessionInfo : Service2 {
    val countryId: CountryId?
    val currency: CurrencyId?
    val organizationUUID: String?
    val transactionConfig: TransactionConfig?
    val userInfo: UserInfo?
    val userUUID: String?

    fun observeUserState(): Flow<Session>

    fun currentUserState(): Session
}
