/*
 * Supported meter models; each carries the int constant from MeterStrings for that model, held in
 * a private field.
 */
package printer.bluetooth;

import meter.MeterStrings;

public enum MeterType {

    CENTRODYNE_S700(MeterStrings.centrodyneS700)
    , PULSAR_2030(MeterStrings.pulsar2030)
    , CENTRODYNE_S600(MeterStrings.centrodyneS600)
    , MITAX_400(MeterStrings.mitax400)
    , AUTOMETRICS_AM32(MeterStrings.autometricsAm32)
    , GARDARIA_F(MeterStrings.gardariaF)
    ;

    private final int code;

    MeterType(int code) {
        this.code = code;
    }

}
