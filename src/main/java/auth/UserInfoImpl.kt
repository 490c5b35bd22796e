/*
 * Immutable LoggedInUser value; every field except timeZone and currency may be null, and
 * data-class equality compares all seven fields.
 */
package auth

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TimeZoneId

data class UserInfoImpl(
    override val userId: String?,
    override val publicName: String?,
    override val imageUrl: ImageUrl?,
    override val organizationId: String?,
    override val timeZone: TimeZoneId,
    override val country: CountryId?,
    override val currency: CurrencyId,
) : LoggedInUser
