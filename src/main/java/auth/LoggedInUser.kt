package auth

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TimeZoneId
import com.torlatro.android.entities.UserInfo

/**
 * The signed-in merchant as the app shows them (AuthState2.LoggedIn).
 */
interface LoggedInUser {
    val userId: String?
    val publicName: String?
    val imageUrl: ImageUrl?
    val organizationId: String?
    val timeZone: TimeZoneId
    val country: CountryId?
    val currency: CurrencyId
}

fun UserInfo.toLoggedInUser(): LoggedInUser = UserInfoImpl(
    userId = userUUID,
    publicName = publicName,
    imageUrl = imageUrlTemplate?.let(::ProfileImageUrl),
    organizationId = organizationUUID,
    timeZone = timeZoneId,
    country = countryId,
    currency = currency,
)
