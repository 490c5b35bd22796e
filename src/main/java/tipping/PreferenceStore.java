package tipping;

import android.content.Context;
import java.util.List;

public interface PreferenceStore {

    void putIntegerList(String key, List<Integer> quickAmounts);

    void saveBoolean(String key, boolean withDefaults);

    void putBoolean2(String key, boolean withDefaults);

    int getInt(String key);

    PreferenceStoreFactory factory = PreferenceStoreFactory.instance;

    List<Integer> getIntegerList(String key);

    boolean contains(String key);

    boolean getBoolean(String key);

    void putInt2(String key, int paresId);

    final class PreferenceStoreFactory {

        static final PreferenceStoreFactory instance = new PreferenceStoreFactory();

        private PreferenceStoreFactory() {

        }

        /**
         * Each call creates a new TippingPreferences bound to the given context; the factory
         * itself is a shared singleton.
         */
        public PreferenceStore create(Context context) {

            return new TippingPreferences(context);
        }
    }
}
