package com.cyridor.common.data.quanetro;

import com.cyridor.common.data.tariff.TariffOptions;

/**
 * The meter settings the dispatch server sends: mode ("disabled", "in_app..." or an external
 * meter's), tariffs and options.
 */
public class QuanetroConfiguration {
    public enum QuanetroStartAction { STREET_PICK, GO_AWAY, USER_OPTION }

    public static class Options {
        public Object in_app;
        public QuanetroStartAction external_meter_start;
        public boolean force_tariff = true;
    }

    public String mode;
    public TariffOptions tariff_options;
    public Options options;
}
