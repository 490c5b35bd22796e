package app.protocol;

/**
 * Service state of the meter, named in STATE events and read as a code from register K.
 */
public enum ServiceState implements Keyed {
    FREE, HIRED, STOPPED, ASLEEP, OUT_OF_SERVICE;

    /** The state of a register K code (its ordinal), or null for an unknown code. */
    public static ServiceState fromCode(byte code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
