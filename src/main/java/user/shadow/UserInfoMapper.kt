/*
 * Converts a UserInfoShadow into the domain UserInfo in a single expression, replacing absent
 * values with fixed defaults and handing nested parts to other mappers. Tax code entries go to the
 * item mapper, access goes to the access mapper, and organization settings go to the organization
 * settings mapper. All three mappers are constructor parameters that default to new instances, so
 * callers can supply their own. The class holds nothing but these three mappers.
 */
package user.shadow

import com.torlatro.android.entities.Access
import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.PaymentType
import com.torlatro.android.entities.TimeZoneId
import com.torlatro.android.entities.UserInfo
import java.math.BigDecimal

/**
 * Mapper of user info from the shadow entity to the domain model.
 * */
internal class UserInfoMapper(
    private val itemMapper: ItemMapper = ItemMapper(),
    private val accessMapper: AccessMapper = AccessMapper(),
    private val organizationSettingsMapper: OrganizationSettingsMapper = OrganizationSettingsMapper()
) {
    /**
     * @param userInfo source of domain user info
     * @return mapped user info
     */
    fun toUserInfo(userInfo: UserInfoShadow): UserInfo =
        with(userInfo) {
            UserInfo(
                publicName = publicName,
                username = username,
                organizationName = organizationName,
                ownerAccount = isOwnerAccount ?: false,
                timeZoneId = timeZoneId,
                cashDenominators = cashDenominators ?: emptyList(),
                currency = currency ?: CurrencyId.USD,
                cashRegisterOpen = isCashRegisterOpen ?: false,
                hasCashRegister = hasCashRegister ?: false,
                cashRegisterAdmin = isCashRegisterAdmin ?: false,
                emailAddress = emailAddress,
                imageUrlTemplate = imageUrlTemplate,
                usesVat = isUsesVat ?: false,
                defaultVatPercentage = defaultVatPercentage
                    .let { BigDecimal.valueOf(it ?: 0.0) },
                allowedVATPercentages = allowedVATPercentages
                    ?.map { BigDecimal.valueOf(it.toDouble()) } ?: emptyList(),
                availableTaxCodes = availableTaxCodes
                    ?.map { itemMapper.toItem(it) } ?: emptyList(),
                defaultTaxCode = defaultTaxCode,
                vatNumber = vatNumber,
                cashDenominatorRoundingHint = cashDenominatorRoundingHint ?: 0,
                countryCallingCode = countryCallingCode ?: 0,
                terminalLocale = terminalLocale!!,
                countryId = CountryId.valueOf(countryId!!),
                betaFeatures = betaFeatures ?: emptySet(),
                features = features ?: emptySet(),
                access = access?.let { accessMapper.toAccess(it) },
                organizationSettings = organizationSettings
                    ?.let { organizationSettingsMapper.toOrganizationSettings(it) },
                userUUID = userUUID,
                organizationUUID = organizationUUID!!,
                needKyc = isNeedKyc ?: false,
                needDocUpload = isNeedDocUpload ?: false,
                showAdvance = isShowAdvance ?: false,
                enabledPaymentTypes = enabledPaymentTypes?.map { code -> PaymentType.values().firstOrNull { it.value == code } ?: PaymentType.UNKNOWN } ?: emptyList(),
                isGetStartedList = isGetStartedList ?: false,
                gratuityAmountMaxPercentage = gratuityAmountMaxPercentage,
                manualAppEvents = manualAppEvents,
                taxationMode = taxationMode,
                taxationType = taxationType,
                isReturnsFeatureOn = refundsEnabled,
            )
        }
}
