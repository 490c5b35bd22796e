package units;

/**
 * The driver's unit system for distances.
 */
public enum UnitSystem { METRIC, IMPERIAL }
