/*
 * Reader battery states, which ReaderDescriptor derives from a battery result.
 */
package app.cardpayment;

public enum ChargingState {
    Charging,
    NotCharging,
    LowLevel
}
