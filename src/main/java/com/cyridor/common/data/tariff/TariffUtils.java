package com.cyridor.common.data.tariff;

import com.cyridor.common.data.quanetro.QuanetroConfiguration;

public class TariffUtils {
    public static boolean hasQuanetroConfigurationAnyTariffs(QuanetroConfiguration configuration) {
        return configuration != null && configuration.tariff_options != null
                && configuration.tariff_options.tariffs != null && !configuration.tariff_options.tariffs.isEmpty();
    }
}
