/*
 * Reads and writes tipping settings under a caller-supplied key: a list of percentages, an enabled
 * flag, a refund-tipping flag and an integer style. The factory constant exposes a single
 * PreferenceStoreFactory whose create wraps a Context in a TippingPreferences.
 */
package tipping;

import android.content.Context;
import java.util.List;

public interface PreferenceStore {

    void setTippingPercentages(String key, List<Integer> percentages);

    void setTippingEnabled(String key, boolean enabled);

    void setRefundTippingEnabled(String key, boolean enabled);

    int getTippingStyle(String key);

    PreferenceStoreFactory factory = PreferenceStoreFactory.instance;

    List<Integer> getTippingPercentages(String key);

    boolean isTippingEnabled(String key);

    boolean isRefundTippingEnabled(String key);

    void setTippingStyle(String key, int style);

    final class PreferenceStoreFactory {

        static final PreferenceStoreFactory instance = new PreferenceStoreFactory();

        private PreferenceStoreFactory() {

        }

        /**
         * Each call builds a new TippingPreferences on the given Context.
         */
        public PreferenceStore create(Context context) {

            return new TippingPreferences(context);
        }
    }
}
