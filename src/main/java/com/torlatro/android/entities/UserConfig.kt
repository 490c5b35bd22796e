package com.torlatro.android.entities

/**
 * Limits of one payment method in one currency; null or non-positive means no limit.
 */
data class TransactionConfigEntry(
    val minTransactionAmount: Long?,
    val maxTransactionAmount: Long?,
    val cardHolderEntryPanRegex: String?,
)

/**
 * The account's payment limits by currency and payment method, and the readers it may use.
 */
class TransactionConfig private constructor(
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
    val amount: Long,
    val supportedReaders: Set<String>,
) {
    companion object {
        operator fun invoke(
            configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
            amount: Long,
            supportedReaders: Set<String>,
        ) = TransactionConfig(configByCurrency, amount, supportedReaders)
    }

    override fun equals(other: Any?): Boolean =
        other is TransactionConfig &&
            configByCurrency == other.configByCurrency &&
            amount == other.amount &&
            supportedReaders == other.supportedReaders

    override fun hashCode(): Int = listOf(configByCurrency, amount, supportedReaders).hashCode()
}

/**
 * The signed-in merchant's config: who they are and what they may take payments for.
 */
data class UserConfig(
    val userInfo: UserInfo,
    val transactionConfig: TransactionConfig,
) {
    /** Changes whenever the user info does: caches kept per user and hash go stale with it. */
    val userInfoHash: String get() = Integer.toHexString(userInfo.hashCode())

    /** Changes whenever the transaction config does. */
    val transactionConfigHash: String get() = Integer.toHexString(transactionConfig.hashCode())
}
