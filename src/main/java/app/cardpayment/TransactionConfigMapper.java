/*
 * Flattens a per-currency transaction config into a list of StoredRecord rows, one row per key
 * within each currency. For every currency it turns that currency's key-to-entry map into pairs.
 * It then builds one record per pair from the key, the currency name and the entry's min and max
 * amounts. Each currency's batch is appended to the result, so rows come grouped by currency in
 * the map's iteration order.
 */
package app.cardpayment;

import com.torlatro.android.entities.CurrencyId;
import com.torlatro.android.entities.TransactionConfig;
import com.torlatro.android.entities.TransactionConfigEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

public final class TransactionConfigMapper {


    public static final List<StoredRecord> mapConfig(TransactionConfig  mapConfig) {

        final Map<CurrencyId, Map<String, TransactionConfigEntry>> configByCurrency = mapConfig.getConfigByCurrency();
        List<StoredRecord> out = new ArrayList<StoredRecord>();

        for (final Map.Entry<CurrencyId, Map<String, TransactionConfigEntry>> currencyEntry : configByCurrency.entrySet()) {

            final Iterable zip = MapsKt.toList(currencyEntry.getValue());
            // Capacity hint: the pairs come as a list, so this is their count; 10 is only the
            // fallback for iterables without a size.
            final List<StoredRecord> rec = new ArrayList<StoredRecord>(CollectionsKt.collectionSizeOrDefault(zip, 10));

            for (final Pair zipItem : (Iterable<Pair>) zip) {

                // missing limits count as 0
                final Long minTransactionAmount = ((TransactionConfigEntry) zipItem.getSecond()).getMinTransactionAmount();
                final Long maxTransactionAmount = ((TransactionConfigEntry) zipItem.getSecond()).getMaxTransactionAmount();
                final StoredRecord storedRecord = new StoredRecord((String) zipItem.getFirst(), currencyEntry.getKey().name(), minTransactionAmount != null ? minTransactionAmount.longValue() : 0L, maxTransactionAmount != null ? maxTransactionAmount.longValue() : 0L);
                rec.add(storedRecord);
            }

            CollectionsKt.addAll(out, rec);
        }

        // An empty config map yields an empty list.
        return out;
    }
}
