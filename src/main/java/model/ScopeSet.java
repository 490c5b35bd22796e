package model;

/**
 * Bits of the vehicle's scope flags ("cflg" of the shift): what the driver may do in this vehicle.
 * A new shift starts with the taximeter scope (flags 1).
 */
public class ScopeSet {
    /** Street jobs on the in-app taximeter. */
    public static final int QUANETRO_FLAG = 1;
}
