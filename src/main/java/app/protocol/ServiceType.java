package app.protocol;

/** Kinds of a meter's SERVICE event. */
public enum ServiceType implements Keyed {
    STATE, TARIFF, SUPPL, AMOUNT
}
