package user.shadow

import com.torlatro.android.entities.Access
import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.QrcSettings
import com.torlatro.android.entities.TransactionConfigEntry
import java.math.BigDecimal

internal class ItemMapper {
    fun toItem(taxCode: TaxCode) = com.torlatro.android.entities.TaxCode(
        taxCode.code, taxCode.label, taxCode.percentage?.let { BigDecimal.valueOf(it) }
    )
}

internal class AccessMapper {
    fun toAccess(dto: AccessDto) = with(dto) {
        Access(eMoney, apiMerchantDbaData, apiOrganization, invoice, cashRegister, library, accountSettings, extendedReportInsights)
    }
}

internal class OrganizationSettingsMapper {
    fun toOrganizationSettings(dto: OrganizationSettings2) = OrganizationSettings(
        isCheckoutEnabled = dto.isCheckoutEnabled ?: false,
        hasPaymentSettings = dto.hasPaymentSettings ?: false,
        payPalQrcSettings = dto.payPalQrc?.let { QrcSettings(it.isEnabled, it.isCheckoutEnabled) },
        venmoQrcSettings = dto.venmoQrc?.let { QrcSettings(it.isEnabled, it.isCheckoutEnabled) },
    )
}

internal class TransactionConfigEntryMapper {
    fun map(entry: TransactionConfigEntryShadow) =
        TransactionConfigEntry(entry.minTransactionAmount, entry.maxTransactionAmount, entry.cardHolderEntryPanRegex)
}
