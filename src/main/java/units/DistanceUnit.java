package units;

/**
 * A distance unit with its label and its length in kilometres.
 */
public enum DistanceUnit {
    KILOMETERS("km", 1.0),
    MILES("mi", 1.609344);

    private final String label;
    private final double kilometers;

    DistanceUnit(String label, double kilometers) {
        this.label = label;
        this.kilometers = kilometers;
    }

    public String getLabel() {
        return label;
    }

    /** Kilometres in this unit. */
    public double convert(double km) {
        return km / kilometers;
    }

    @Override
    public String toString() {
        return label;
    }
}
