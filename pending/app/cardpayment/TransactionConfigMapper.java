package app.cardpayment;

import com.torlatro.android.entities.CurrencyId;
import com.torlatro.android.entities.TransactionConfig;
import com.torlatro.android.entities.TransactionConfigEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jl.s_2;
import kl.k0_2;
import kl.p_2;

public final class TransactionConfigMapper {


    /**
     * Flattens per-currency limits into one list of StoredRecord, one per inner map entry; an
     * empty config gives an empty list.
     */
    public static final List<StoredRecord> mapConfig(TransactionConfig  mapConfig) {

        final Map<CurrencyId, Map<String, TransactionConfigEntry>> configByCurrency = mapConfig.getConfigByCurrency();
        List<StoredRecord> out = new ArrayList<StoredRecord>();

        for (final Map.Entry<CurrencyId, Map<String, TransactionConfigEntry>> currencyEntry : configByCurrency.entrySet()) {

            final Iterable zip = k0_2.z(currencyEntry.getValue());
            final List<StoredRecord> rec = new ArrayList<StoredRecord>(p_2.v(zip, 10));

            for (final s_2 zipItem : (Iterable<s_2>) zip) {

                // missing limits count as 0
                final Long minTransactionAmount = ((TransactionConfigEntry) zipItem.d()).getMinTransactionAmount();
                final Long maxTransactionAmount = ((TransactionConfigEntry) zipItem.d()).getMaxTransactionAmount();
                // Example: key "a" under a currency with min null and max 5000 becomes record (a,
                // the CurrencyId name, 0, 5000).
                final StoredRecord storedRecord = new StoredRecord((String) zipItem.c(), currencyEntry.getKey().name(), minTransactionAmount != null ? minTransactionAmount.longValue() : 0L, maxTransactionAmount != null ? maxTransactionAmount.longValue() : 0L);
                rec.add(storedRecord);
            }

            p_2.A(out, rec);
        }

        return out;
    }
}
