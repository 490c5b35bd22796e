/*
 * Three direction constants, IN, OUT and UNKNOWN, whose ordinals follow declaration order.
 */
package usb;

public enum UsbDirection {
    IN,
    OUT,
    UNKNOWN,
}
