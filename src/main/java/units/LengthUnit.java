package units;

/**
 * Lengths by their size in metres.
 */
public enum LengthUnit {
    METER(1.0), KILOMETER(1000.0), YARD(0.9144), MILE(1609.344);

    private final double meters;

    LengthUnit(double meters) {
        this.meters = meters;
    }

    /** value in this unit, expressed in the target unit. */
    public double convert(double value, LengthUnit target) {
        return value * meters / target.meters;
    }
}
