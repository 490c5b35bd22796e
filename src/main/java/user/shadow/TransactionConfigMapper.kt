/*
 * Turns a decoded transaction config into the domain TransactionConfig, and the entry mapper
 * converts each nested entry.
 */
package user.shadow

import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig

internal class TransactionConfigMapper(
    private val entryMapper: TransactionConfigEntryMapper = TransactionConfigEntryMapper(),
) {
    fun toTransactionConfig(dto: TransactionConfigDto): TransactionConfig {
        // Only the inner values are mapped and the keys stay; null entries, amount or types become
        // an empty map, 0 or an empty set.
        return TransactionConfig.invoke(
            dto.entries?.mapValues { entry: Map.Entry<CurrencyId, Map<String, TransactionConfigEntryShadow>> ->
                entry.value.mapValues { entryMapper.map(it.value) }
            } ?: emptyMap(),
            dto.amount ?: 0L,
            dto.types ?: emptySet()
        )
    }
}
